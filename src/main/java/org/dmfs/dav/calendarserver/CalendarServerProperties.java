/*
 * Holds the key for the getctag property in the calendarserver.org namespace, read as a plain
 * String by the shared string builder.
 */
package org.dmfs.dav.calendarserver;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of calendarserver.org properties.
 */
public final class CalendarServerProperties
{
	/**
	 * Private: constants only.
	 */
	private CalendarServerProperties()
	{
	}

	public final static String NAMESPACE = "http://calendarserver.org/ns/";

	/**
	 * getctag, a String.
	 */
	public final static DataKey GETCTAG = DataKey.create(QualifiedName.get(NAMESPACE, "getctag"), StringObjectBuilder.INSTANCE);
}
