/*
 * Holds a calendar-home-set element. Property.ofNamespace picks this class when propertyName
 * matches, and getHrefs reads its hrefs.
 */
package org.dmfs.dav.properties;

/**
 * The calendar-home-set property.
 */
public class CalendarHomeSetProperty extends HrefSetProperty
{
	CalendarHomeSetProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "calendar-home-set";
	}
}
