/*
 * Defines parser keys for CalDAV properties, each pairing a qualified name in the CalDAV namespace
 * with a builder that turns the element into a value; SUPPORTED_COMPONENTS reuses the private COMP
 * key as the builder for each of its child elements.
 */
package org.dmfs.dav.caldav;

import org.dmfs.dav.webdav.ValueBuilders;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.AttributeObjectBuilder;
import org.dmfs.xml.builder.ChildValueBuilder;
import org.dmfs.xml.builder.SetBuilder;

/**
 * Keys of CalDAV (RFC 4791, RFC 6638) properties.
 */
public final class CalDavProperties
{
	/**
	 * Private, so the class only holds constants and is never instantiated.
	 */
	private CalDavProperties()
	{
	}

	/**
	 * Shared by every key below; CalendarQueryRequest and MultigetRequest bind the C prefix to
	 * this same URI in their request bodies.
	 */
	public final static String NAMESPACE = "urn:ietf:params:xml:ns:caldav";

	/**
	 * calendar-home-set, a Set of URIs.
	 */
	public final static DataKey CALENDAR_HOME_SET = DataKey.create(QualifiedName.get(NAMESPACE, "calendar-home-set"), new SetBuilder(ValueBuilders.ADDRESS,
		'\0'));

	/**
	 * schedule-default-calendar-URL, a URI.
	 */
	public final static DataKey SCHEDULE_DEFAULT_CALENDAR_URL = DataKey.create(QualifiedName.get(NAMESPACE, "schedule-default-calendar-URL"),
		new ChildValueBuilder(WebDavProperties.HREF));

	/**
	 * A comp element, its name.
	 */
	private final static DataKey COMP = DataKey.create(QualifiedName.get(NAMESPACE, "comp"), new AttributeObjectBuilder(QualifiedName.get("name")));

	/**
	 * supported-calendar-component-set, a Set of component names.
	 */
	public final static DataKey SUPPORTED_COMPONENTS = DataKey.create(QualifiedName.get(NAMESPACE, "supported-calendar-component-set"),
		new SetBuilder(COMP));
}
