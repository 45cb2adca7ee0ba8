package org.dmfs.dav.color;

import java.io.IOException;

import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;

/**
 * Keys of a collection's colour, read from the calendar-color property.
 */
public final class ColorProperties
{
	private ColorProperties()
	{
	}

	/**
	 * The colour as an opaque ARGB Integer; "#RRGGBB" and "#RRGGBBAA" are read, "#RRGGBBFF" is written.
	 */
	public final static DataKey COLOR = new DataKey(AppleProperties.CALENDAR_COLOR.name, new AbstractBuilder()
	{
		@Override
		public Object reset(DataKey key, Object previous, ParserContext context)
		{
			return null;
		}


		@Override
		public Object update(DataKey key, Object object, String text, ParserContext context)
		{
			String hex = text.trim().startsWith("#") ? text.trim().substring(1) : text.trim();
			try
			{
				int value = (int) Long.parseLong(hex, 16);
				return (hex.length() > 6 ? value >> 8 & 0x00ffffff : value) | 0xff000000;
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}


		@Override
		public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException
		{
			writer.writeText(String.format("#%06XFF", (Integer) object & 0xffffff), context);
		}
	}, DataKey.DEFAULT);

	/**
	 * The colour as the server gave it.
	 */
	public final static DataKey COLOR_STRING = new DataKey(AppleProperties.CALENDAR_COLOR.name, StringObjectBuilder.INSTANCE, DataKey.DEFAULT);
}
