package org.dmfs.xmlobjects.serializer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.dmfs.xml.XmlContext;
import org.xmlpull.v1.XmlSerializer;

/**
 * The state of one document being written: its output and the namespaces to declare on the root element.
 */
public final class SerializerContext
{
	final XmlContext model;

	XmlSerializer serializer;

	/**
	 * Namespace to prefix.
	 */
	final Map<String, String> namespaces = new LinkedHashMap<String, String>(8);


	public SerializerContext(XmlContext model)
	{
		this.model = model;
	}
}
