package org.dmfs.xml;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A model: the {@link DataKey}s of a group of elements by their names. Parsers look up the key of an element here.
 */
public class XmlContext
{
	private final Map<QualifiedName, DataKey> keys = new ConcurrentHashMap<QualifiedName, DataKey>(32);


	/**
	 * Registers the key. The first key of a name stays.
	 */
	void put(DataKey key)
	{
		if (!keys.containsKey(key.name))
		{
			keys.put(key.name, key);
		}
	}


	/**
	 * Returns the key registered for the element name, or null.
	 */
	public DataKey getKey(QualifiedName name)
	{
		return keys.get(name);
	}
}
