package org.dmfs.webcal;

import org.dmfs.dav.apple.AppleProperties;
import org.dmfs.dav.calendarserver.CalendarServerProperties;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildValueBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of a subscribed calendar.
 */
public final class WebCalProperties
{
	private WebCalProperties()
	{
	}

	/**
	 * source, the URI of the subscribed calendar.
	 */
	public final static DataKey SOURCE = DataKey.create(QualifiedName.get(CalendarServerProperties.NAMESPACE, "source"), new ChildValueBuilder(
		WebDavProperties.HREF));

	/**
	 * refreshrate, a String (an iCalendar duration).
	 */
	public final static DataKey REFRESH_RATE = DataKey.create(QualifiedName.get(AppleProperties.NAMESPACE, "refreshrate"), StringObjectBuilder.INSTANCE);
}
