package org.dmfs.xml.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Builds a {@link java.util.List} of the values of all child elements of one key, in document order, and writes each value back as such a child.
 * Subclasses collect the values of any child element built by a value builder instead.
 */
public class ListObjectBuilder extends AbstractBuilder
{
	private final DataKey childKey;

	final ObjectBuilder valueBuilder;


	public ListObjectBuilder(DataKey childKey)
	{
		this(childKey, null);
	}


	ListObjectBuilder(DataKey childKey, ObjectBuilder valueBuilder)
	{
		this.childKey = childKey;
		this.valueBuilder = valueBuilder;
	}


	Collection<Object> newCollection()
	{
		return new ArrayList<Object>(16);
	}


	@Override
	public DataKey getChildKey(DataKey key, QualifiedName name, ParserContext context)
	{
		if (childKey == null)
		{
			return new DataKey(name, valueBuilder, null);
		}
		return childKey.name.equals(name) ? childKey : null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object reset(DataKey key, Object previous, ParserContext context)
	{
		if (previous != null)
		{
			((Collection<Object>) previous).clear();
			return previous;
		}
		return newCollection();
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object merge(Object object, DataKey key, Object value, ParserContext context)
	{
		if (childKey == null || childKey.equals(key))
		{
			((Collection<Object>) object).add(value);
		}
		return object;
	}


	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		if (childKey != null)
		{
			for (Object value : (Collection<?>) object)
			{
				writer.writeElement(childKey, value, context);
			}
		}
	}
}
