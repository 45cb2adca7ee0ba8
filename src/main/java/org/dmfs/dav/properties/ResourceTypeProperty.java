/*
 * Holds a resourcetype element and reports its type elements.
 */
package org.dmfs.dav.properties;

import java.util.ArrayList;
import java.util.Collection;

/**
 * DAV:resourcetype. Types are given as namespace + ":" + local name, e.g. "DAV::collection".
 */
public class ResourceTypeProperty extends Property
{
	ResourceTypeProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "resourcetype";
	}


	/**
	 * Only direct children count. A collection element in the namespace "DAV:" gives "DAV:" + ":"
	 * + "collection" = "DAV::collection".
	 */
	public Collection<String> getTypes()
	{
		Collection<String> result = new ArrayList<String>(children.size());
		for (Property child : children)
		{
			result.add(child.namespace + ":" + child.name);
		}
		return result;
	}


	/**
	 * The list is rebuilt on every call.
	 */
	public boolean hasType(String type)
	{
		return getTypes().contains(type);
	}
}
