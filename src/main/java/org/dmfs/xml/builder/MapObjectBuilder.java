/*
 * Collects the value of each child element into a HashMap under the child's DataKey. It writes the
 * map back as one child element per entry. Because keys are equal when name and context match, a
 * repeated child replaces the earlier value.
 */
package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Builds a {@link Map} of the child elements' values by their {@link DataKey}s and writes each entry back as a child element.
 */
public final class MapObjectBuilder extends AbstractBuilder
{
	public final static MapObjectBuilder INSTANCE = new MapObjectBuilder();


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		if (previous != null)
		{
			((Map<?, ?>) previous).clear();
			// A map passed to parse is cleared and refilled in place rather than replaced.
			return previous;
		}
		return new HashMap<DataKey, Object>(16);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object merge(Object object, DataKey childKey, Object childValue, ParserContext context)
	{
		((Map<DataKey, Object>) object).put(childKey, childValue);
		return object;
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
		{
			// Entries come out in HashMap order, which need not be the document order.
			writer.writeElement((DataKey) entry.getKey(), entry.getValue(), context);
		}
	}
}
