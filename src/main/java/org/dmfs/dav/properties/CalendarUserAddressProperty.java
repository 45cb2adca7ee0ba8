/*
 * Holds a calendar-user-address-set element. Property.ofNamespace picks this class when
 * propertyName matches, and getHrefs reads its addresses.
 */
package org.dmfs.dav.properties;

/**
 * The calendar-user-address-set property.
 */
public class CalendarUserAddressProperty extends HrefSetProperty
{
	CalendarUserAddressProperty(String namespace)
	{
		super(propertyName(), namespace);
	}


	public static String propertyName()
	{
		return "calendar-user-address-set";
	}
}
