/*
 * Parses the trimmed text of an element into a java.net.URI and writes back its string form. The
 * shared INSTANCE keeps no state.
 */
package org.dmfs.xml.builder;

import java.io.IOException;
import java.net.URI;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * Builds a java.net.URI from the text of an element and writes it back as text.
 */
public final class UriObjectBuilder extends AbstractBuilder
{
	public final static UriObjectBuilder INSTANCE = new UriObjectBuilder();


	private UriObjectBuilder()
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
			// Relative references such as "a/b" are accepted as well as absolute ones.
			return URI.create(text.trim());
		}
		catch (IllegalArgumentException e)
		{
			// URI.create reports bad syntax as an IllegalArgumentException. Here it becomes a
			// ParserException naming the raw text and the key.
			throw new ParserException("invalid value '" + text + "' in " + key, e);
		}
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException
	{
		writer.writeText(object.toString(), context);
	}
}
