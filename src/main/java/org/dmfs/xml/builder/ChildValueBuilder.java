package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Takes the value of the element's child of the given key as the element's value, and writes it back as that child.
 */
public final class ChildValueBuilder extends AbstractBuilder
{
	private final DataKey childKey;


	public ChildValueBuilder(DataKey childKey)
	{
		this.childKey = childKey;
	}


	@Override
	public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
	{
		// Only the one child name gets the key; any other name is left for the parser to look up.
		return childKey.name.equals(name) ? childKey : null;
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		return null;
	}


	@Override
	public Object merge(Object object, DataKey key, Object value, ParserContext context)
	{
		// Values of other children are dropped. If the child appears twice, the last value wins;
		// without it the value stays null.
		return childKey.equals(key) ? value : object;
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		// The value goes back out wrapped in the child element, so parsing the output yields the
		// same value again.
		writer.writeElement(childKey, object, context);
	}
}
