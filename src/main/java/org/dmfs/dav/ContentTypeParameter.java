package org.dmfs.dav;

/**
 * A parameter of a {@link ContentType}.
 */
public final class ContentTypeParameter
{
	public final String name;
	public final String value;


	public ContentTypeParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
