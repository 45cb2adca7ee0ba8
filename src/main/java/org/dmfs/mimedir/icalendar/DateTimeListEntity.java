package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;

/**
 * A comma separated list of DATE or DATE-TIME values sharing one TZID (EXDATE, RDATE). Of a
 * PERIOD value only the start is used.
 */
public class DateTimeListEntity extends VCalendarEntity
{
	DateTimeListEntity(String group, String name)
	{
		super(group, name);
	}


	/**
	 * Returns new Time objects for the values.
	 */
	public List<Time> getTimes() throws MimeDirValueException
	{
		List<Time> result = new ArrayList<Time>();
		for (String item : value.split(","))
		{
			if (item.trim().length() > 0)
			{
				result.add(DateTimeEntity.parse(this, item.split("/")[0]));
			}
		}
		return result;
	}


	@Override
	void setValue(Object times) throws MimeDirParseException
	{
		StringBuilder result = new StringBuilder();
		Time first = null;
		for (Time t : (List<Time>) times)
		{
			if (first == null)
			{
				first = t;
				result.append(DateTimeEntity.format(this, t));
			}
			else
			{
				Time copy = new ICalendarTime(t);
				copy.allDay = first.allDay;
				copy.switchTimezone(first.timezone);
				result.append(',').append(copy.format2445());
			}
		}
		if (first == null)
		{
			throw new MimeDirParseException("empty " + getName());
		}
		value = result.toString();
	}
}
