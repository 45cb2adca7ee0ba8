package org.dmfs.dav.properties;

/**
 * A property given by its name and namespace.
 */
public class NamedProperty extends Property
{
	public NamedProperty(String name, String namespace)
	{
		super(name, namespace);
	}
}
