/*
 * Keeps the text of an element untrimmed as its value and writes it back as text.
 */
package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * Builds the text of an element and writes it back as text.
 */
public final class StringObjectBuilder extends AbstractBuilder
{
	public final static StringObjectBuilder INSTANCE = new StringObjectBuilder();


	private StringObjectBuilder()
	{
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		// The parser always calls the text update last, so this null never survives a parse.
		return null;
	}


	@Override
	public Object update(DataKey key, Object object, String text, ParserContext context)
	{
		// The text is every text piece of the element joined, including whitespace between
		// children. An element with no text gives an empty string, not null.
		return text;
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException
	{
		writer.writeText(object.toString(), context);
	}
}
