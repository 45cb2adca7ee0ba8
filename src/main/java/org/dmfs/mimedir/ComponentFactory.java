package org.dmfs.mimedir;

import org.dmfs.mimedir.icalendar.VAlarm;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;

/**
 * Creates components by name: the iCalendar classes for VCALENDAR, VEVENT, VTODO and VALARM, a
 * plain {@link MimeDirComponent} for any other name (VTIMEZONE, STANDARD, DAYLIGHT, X-…).
 */
public final class ComponentFactory
{
	private ComponentFactory()
	{
	}


	public static MimeDirComponent createComponent(String name) throws InstantiationException
	{
		if (name == null || name.trim().length() == 0)
		{
			throw new InstantiationException("component without name");
		}
		name = name.trim();
		if ("VCALENDAR".equalsIgnoreCase(name))
		{
			return new VCalendar();
		}
		if ("VEVENT".equalsIgnoreCase(name))
		{
			return new VEvent();
		}
		if ("VTODO".equalsIgnoreCase(name))
		{
			return new VTodo();
		}
		if ("VALARM".equalsIgnoreCase(name))
		{
			return new VAlarm();
		}
		return new MimeDirComponent(name);
	}
}
