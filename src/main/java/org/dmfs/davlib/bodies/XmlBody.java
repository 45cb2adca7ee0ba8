/*
 * Request body in XML for a DAV method, also carrying its method name and optional Depth.
 * Subclasses give root(), a tree of entries whose container values are entry lists written by
 * ElementsBuilder. They also give keys(), whose namespaces are declared before writing.
 * toByteArray serializes that tree as UTF-8 through the DavContext's XML model.
 */
package org.dmfs.davlib.bodies;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dmfs.davlib.DavContext;
import org.dmfs.dav.model.Depth;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;

/**
 * An XML request body of a DAV method, written through the builders of its keys.
 */
public abstract class XmlBody
{
	private final DavContext context;
	private final String method;
	private final Depth depth;


	XmlBody(DavContext context, String method, Depth depth)
	{
		this.context = context;
		this.method = method;
		this.depth = depth;
	}


	public final String getMethod()
	{
		return method;
	}


	/**
	 * The depth of the request, or null.
	 */
	public final Depth getDepth()
	{
		return depth;
	}


	static DataKey element(String name)
	{
		// Container elements are DAV: names tied to ElementsBuilder, so their value must be a list
		// of child entries.
		return new DataKey(QualifiedName.get("DAV:", name), ElementsBuilder.INSTANCE, DataKey.DEFAULT);
	}


	static Map.Entry<DataKey, Object> entry(DataKey key, Object value)
	{
		return new AbstractMap.SimpleEntry<DataKey, Object>(key, value);
	}


	/**
	 * The root key and its value.
	 */
	abstract Map.Entry<DataKey, Object> root();


	/**
	 * The keys whose namespaces are declared on the root element.
	 */
	abstract List<DataKey> keys();


	/**
	 * Each call builds a new serializer and stream, so the bytes reflect the body's current
	 * content.
	 */
	public final byte[] toByteArray() throws IOException
	{
		// 512 is only a starting capacity; the stream grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		SerializerContext serializerContext = new SerializerContext(context.getModel());
		ObjectSerializer serializer = new ObjectSerializer();
		serializer.setOutput(serializerContext, out, "UTF-8");
		// Registering these namespaces first puts their declarations on the root element.
		for (DataKey key : keys())
		{
			ObjectSerializer.useNamespace(serializerContext, key);
		}
		try
		{
			// root() runs twice here, once for the key and once for the value. The subclasses
			// build both from the same lists, so the key and value match.
			serializer.serialize(serializerContext, root().getKey(), root().getValue());
		}
		catch (SerializerException e)
		{
			// Serializer errors are rethrown as IOException so callers handle a single exception
			// type.
			throw new IOException("can't write request body", e);
		}
		return out.toByteArray();
	}


	static List<Map.Entry<DataKey, Object>> list()
	{
		return new ArrayList<Map.Entry<DataKey, Object>>();
	}
}
