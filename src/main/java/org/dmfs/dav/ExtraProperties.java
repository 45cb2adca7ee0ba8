/*
 * Holds DataKeys for CalDAV collection properties: an alias of the supported-components key, plus
 * calendar-timezone and calendar-description, both read as strings. The private constructor
 * prevents instances.
 */
package org.dmfs.dav;

import org.dmfs.dav.caldav.CalDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Further CalDAV keys of a calendar collection.
 */
public final class ExtraProperties
{
	private ExtraProperties()
	{
	}

	public final static DataKey SUPPORTED_COMPONENTS = CalDavProperties.SUPPORTED_COMPONENTS;

	public final static DataKey TIME_ZONE = DataKey.create(QualifiedName.get(CalDavProperties.NAMESPACE, "calendar-timezone"), StringObjectBuilder.INSTANCE);

	public final static DataKey DESCRIPTION = DataKey.create(QualifiedName.get(CalDavProperties.NAMESPACE, "calendar-description"),
		StringObjectBuilder.INSTANCE);
}
