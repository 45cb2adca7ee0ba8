package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Builds a {@link Map} of the values of the child elements of one key, each stored under the key the {@link Extractor} takes from it. Writes each
 * value back as such a child.
 */
public final class KeyedMapBuilder extends AbstractBuilder
{
	private final Extractor extractor;

	private final DataKey childKey;


	public KeyedMapBuilder(Extractor extractor, DataKey childKey)
	{
		this.extractor = extractor;
		this.childKey = childKey;
	}


	@Override
	public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
	{
		return childKey.name.equals(name) ? childKey : null;
	}


	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		if (previous != null)
		{
			((Map<?, ?>) previous).clear();
			return previous;
		}
		return new HashMap<Object, Object>(8);
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object merge(Object object, DataKey key, Object value, ParserContext context)
	{
		if (childKey.equals(key) && value != null)
		{
			((Map<Object, Object>) object).put(extractor.extract(value), value);
		}
		return object;
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		for (Object value : ((Map<?, ?>) object).values())
		{
			writer.writeElement(childKey, value, context);
		}
	}
}
