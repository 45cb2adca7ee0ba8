package org.dmfs.dav.resources;

/**
 * The iCalendar component types a calendar collection may hold.
 */
public enum ComponentType
{
	VEVENT, VTODO, VJOURNAL, VFREEBUSY, VTIMEZONE, VAVAILABILITY
}
