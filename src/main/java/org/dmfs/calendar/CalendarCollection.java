package org.dmfs.calendar;

import org.dmfs.dav.resources.AbstractCalendarResource;

/**
 * A synced calendar collection: the server resource a local calendar is bound to.
 */
public class CalendarCollection
{
	private final AbstractCalendarResource resource;


	public CalendarCollection(AbstractCalendarResource resource)
	{
		this.resource = resource;
	}


	public AbstractCalendarResource getResource()
	{
		return resource;
	}
}
