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


	/**
	 * Returns the times as a provider column value: comma separated, all-day times as dates, other
	 * times in the given zone (ending in Z for UTC, else after a "zone;" prefix). Null or an empty
	 * list give null.
	 */
	public static String format(List<Time> times, String timezone)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean timed = false;
		for (Time t : times)
		{
			Time copy = new ICalendarTime(t);
			if (!copy.allDay)
			{
				copy.switchTimezone(timezone);
				timed = true;
			}
			result.append(result.length() == 0 ? "" : ",").append(copy.format2445());
		}
		return timed && !Time.TIMEZONE_UTC.equals(timezone) ? timezone + ";" + result : result.toString();
	}


	/**
	 * Parses a provider column value written by {@link #format(List, String)}; values without Z
	 * are taken in the zone of the prefix or else the given zone. Invalid items are skipped. Null
	 * gives null.
	 */
	public static List<Time> parse(String times, String timezone)
	{
		if (times == null)
		{
			return null;
		}
		int semicolon = times.indexOf(';');
		DateTimeListEntity entity = new DateTimeListEntity(null, "RDATE");
		entity.setParameter("TZID", semicolon > 0 ? times.substring(0, semicolon) : timezone);
		List<Time> result = new ArrayList<Time>();
		for (String item : times.substring(semicolon + 1).split(","))
		{
			try
			{
				result.add(DateTimeEntity.parse(entity, item));
			}
			catch (MimeDirValueException e)
			{
				// skip the invalid item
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
