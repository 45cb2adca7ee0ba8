/*
 * Holds a calendar-proxy-write-for element. Property.ofNamespace picks it by name, and getHrefs
 * lists its hrefs.
 */
package org.dmfs.dav.properties;

/**
 * The calendar-proxy-write-for property.
 */
public class ProxyWriteForProperty extends HrefSetProperty
{
	ProxyWriteForProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "calendar-proxy-write-for";
	}
}
