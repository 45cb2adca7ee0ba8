package org.dmfs.dav.apple;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of Apple iCal properties.
 */
public final class AppleProperties
{
	private AppleProperties()
	{
	}

	public final static String NAMESPACE = "http://apple.com/ns/ical/";

	/**
	 * calendar-color, a String like "#RRGGBBAA".
	 */
	public final static DataKey CALENDAR_COLOR = DataKey.create(QualifiedName.get(NAMESPACE, "calendar-color"), StringObjectBuilder.INSTANCE);
}
