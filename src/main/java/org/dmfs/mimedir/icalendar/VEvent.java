package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * A VEVENT component.
 */
public class VEvent extends MimeDirComponent
{
	public VEvent()
	{
		super("VEVENT");
	}


	/**
	 * Creates an iCalendar property of the class its name calls for.
	 * 
	 * @param value
	 *            a String, a Time for date-time properties or a List of Time for EXDATE and RDATE.
	 */
	public static VCalendarEntity createEntity(String group, String name, Object value) throws MimeDirParseException
	{
		VCalendarEntity entity = VCalendarEntity.forName(group, name);
		try
		{
			entity.setValue(value);
		}
		catch (ClassCastException e)
		{
			throw new MimeDirParseException("invalid value for " + name + ": " + value, e);
		}
		return entity;
	}
}
