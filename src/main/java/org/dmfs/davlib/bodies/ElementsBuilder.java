/*
 * Serializer builder for the container elements of request bodies. Its value is a list of
 * key-value entries, and each entry is written as a child element in list order. XmlBody.element
 * gives each container key this shared instance.
 */
package org.dmfs.davlib.bodies;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.builder.AbstractBuilder;
import org.dmfs.xmlobjects.serializer.ElementWriter;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * Writes a list of key-value pairs as child elements, for the elements of request bodies.
 */
final class ElementsBuilder extends AbstractBuilder
{
	final static ElementsBuilder INSTANCE = new ElementsBuilder();


	@SuppressWarnings("unchecked")
	@Override
	public void writeValues(DataKey key, Object object, ElementWriter writer, SerializerContext context) throws IOException, SerializerException
	{
		// The value must be such a List. Any other type throws ClassCastException here.
		for (Map.Entry<DataKey, Object> entry : (List<Map.Entry<DataKey, Object>>) object)
		{
			writer.writeElement(entry.getKey(), entry.getValue(), context);
		}
	}
}
