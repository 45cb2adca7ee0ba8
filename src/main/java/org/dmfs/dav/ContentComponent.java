package org.dmfs.dav;

/**
 * A parameter of a {@link ContentType}.
 */
public final class ContentComponent
{
	public final String name;
	public final String value;


	public ContentComponent(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
