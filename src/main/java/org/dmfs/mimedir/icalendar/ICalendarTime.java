package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

/**
 * The time class of the iCalendar values.
 */
public class ICalendarTime extends Time
{
	public ICalendarTime(String timezone)
	{
		super(timezone);
	}


	public ICalendarTime(Time other)
	{
		super(other);
	}
}
