package org.dmfs.android.authorityservices.utils;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.ObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * Builders of the values of authority keys.
 */
public final class ValueBuilders
{
	/**
	 * A Boolean from the text "true" (any case) or anything else for false; written as "true" or "false".
	 */
	public final static ObjectBuilder BOOLEAN = new AbstractBuilder()
	{
		@Override
		public Object reset(DataKey key, Object previous, ParserContext context)
		{
			return null;
		}


		@Override
		public Object update(DataKey key, Object object, String text, ParserContext context)
		{
			return Boolean.valueOf(text.trim());
		}


		@Override
		public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException
		{
			writer.writeText(object.toString(), context);
		}
	};


	private ValueBuilders()
	{
	}
}
