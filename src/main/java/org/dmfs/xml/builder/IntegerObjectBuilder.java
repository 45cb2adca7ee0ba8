/*
 * Parses the trimmed text of an element into an Integer and writes it back as its decimal text.
 * The one shared INSTANCE serves every key, since it keeps no state.
 */
package org.dmfs.xml.builder;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * Builds an Integer from the text of an element and writes it back as text.
 */
public final class IntegerObjectBuilder extends AbstractBuilder
{
	public final static IntegerObjectBuilder INSTANCE = new IntegerObjectBuilder();


	private IntegerObjectBuilder()
	{
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		return null;
	}


	@Override
	public Object update(DataKey key, Object object, String text, ParserContext context) throws ParserException
	{
		try
		{
			// Text such as " 42 " gives 42. Empty text, a fraction or a number outside the int
			// range throws NumberFormatException.
			return Integer.valueOf(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			// NumberFormatException is an IllegalArgumentException, so it lands here and is
			// rethrown with the raw text and the key's name.
			throw new ParserException("invalid value '" + text + "' in " + key, e);
		}
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException
	{
		writer.writeText(object.toString(), context);
	}
}
