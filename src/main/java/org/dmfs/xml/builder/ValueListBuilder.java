package org.dmfs.xml.builder;

/**
 * Builds a {@link java.util.List} of the values of all child elements, each built by the given value builder whatever its name.
 */
public final class ValueListBuilder extends ListObjectBuilder
{
	public ValueListBuilder(ObjectBuilder valueBuilder)
	{
		super(null, valueBuilder);
	}
}
