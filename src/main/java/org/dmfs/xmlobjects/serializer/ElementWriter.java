package org.dmfs.xmlobjects.serializer;

import java.io.IOException;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;

/**
 * Writes elements, attributes and text for the builders.
 */
public final class ElementWriter
{
	/**
	 * Writes the element of the key, its content written by the key's builder. A null value gives an empty element.
	 */
	public void writeElement(DataKey key, Object value, SerializerContext context) throws IOException, SerializerException
	{
		context.serializer.startTag(key.name.namespace, key.name.name);
		if (value != null && key.builder != null)
		{
			key.builder.writeValues(key, value, this, context);
		}
		context.serializer.endTag(key.name.namespace, key.name.name);
	}


	/**
	 * Writes an attribute of the current element, before any text or child.
	 */
	public void writeAttribute(QualifiedName name, String value, SerializerContext context) throws IOException
	{
		context.serializer.attribute(name.namespace, name.name, value);
	}


	public void writeText(String text, SerializerContext context) throws IOException
	{
		context.serializer.text(text);
	}
}
