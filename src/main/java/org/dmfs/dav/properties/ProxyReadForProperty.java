/*
 * Holds a calendar-proxy-read-for element. Property.ofNamespace picks it by name, and getHrefs
 * lists its hrefs.
 */
package org.dmfs.dav.properties;

/**
 * The calendar-proxy-read-for property.
 */
public class ProxyReadForProperty extends HrefSetProperty
{
	ProxyReadForProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "calendar-proxy-read-for";
	}
}
