package org.dmfs.xmlobjects.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a value as an XML document through the builders of its keys.
 */
public final class ObjectSerializer
{
	public void setOutput(SerializerContext context, OutputStream out, String encoding) throws IOException
	{
		context.serializer = newSerializer();
		context.serializer.setOutput(out, encoding);
		context.serializer.startDocument(encoding, null);
	}


	public void setOutput(SerializerContext context, Writer out) throws IOException
	{
		context.serializer = newSerializer();
		context.serializer.setOutput(out);
		context.serializer.startDocument(null, null);
	}


	private static XmlSerializer newSerializer() throws IOException
	{
		try
		{
			return XmlPullParserFactory.newInstance().newSerializer();
		}
		catch (XmlPullParserException e)
		{
			throw new IOException("no XML serializer", e);
		}
	}


	/**
	 * Writes the root element of the key with the value, ends the document and flushes the output. The key's namespace becomes the default
	 * namespace, unless it was declared with {@link #useNamespace(SerializerContext, DataKey)}.
	 */
	public void serialize(SerializerContext context, DataKey key, Object value) throws IOException, SerializerException
	{
		if (context.serializer == null)
		{
			throw new SerializerException("no output");
		}
		String namespace = key.name.namespace;
		if (namespace != null && !context.namespaces.containsKey(namespace))
		{
			context.serializer.setPrefix("", namespace);
		}
		for (Map.Entry<String, String> entry : context.namespaces.entrySet())
		{
			context.serializer.setPrefix(entry.getValue(), entry.getKey());
		}
		new ElementWriter().writeElement(key, value, context);
		context.serializer.endDocument();
		context.serializer.flush();
	}


	/**
	 * Declares the namespace of the key on the root element.
	 */
	public static void useNamespace(SerializerContext context, DataKey key)
	{
		String namespace = key.name.namespace;
		if (namespace != null && !context.namespaces.containsKey(namespace))
		{
			context.namespaces.put(namespace, "n" + context.namespaces.size());
		}
	}
}
