package org.dmfs.mimedir.icalendar;

import android.text.format.Time;
import android.util.TimeFormatException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;

/**
 * A DATE or DATE-TIME property. DATE values give all-day times at midnight UTC, values ending in Z
 * UTC times, values with TZID times in that zone and all others floating times in the default
 * zone.
 */
public class DateTimeEntity extends VCalendarEntity
{
	/**
	 * Properties that RFC 5545 allows in UTC only.
	 */
	private final static Set<String> UTC_ONLY = new HashSet<String>(Arrays.asList("CREATED", "COMPLETED", "LAST-MODIFIED", "DTSTAMP"));


	DateTimeEntity(String group, String name)
	{
		super(group, name);
	}


	public Time getTime() throws MimeDirValueException
	{
		return parse(this, value);
	}


	@Override
	void setValue(Object time) throws MimeDirParseException
	{
		Time t = new ICalendarTime((Time) time);
		if (UTC_ONLY.contains(getName()) && !t.allDay)
		{
			t.switchTimezone(Time.TIMEZONE_UTC);
		}
		value = format(this, t);
	}


	/**
	 * Parses one DATE or DATE-TIME value of the given property, using its TZID and VALUE
	 * parameters.
	 */
	static Time parse(MimeDirEntity property, String value) throws MimeDirValueException
	{
		value = value.trim();
		if (!value.matches("\\d{8}(T\\d{6}Z?)?"))
		{
			throw new MimeDirValueException("invalid " + property.getName() + " value '" + value + "'");
		}
		boolean date = value.length() == 8 || "DATE".equalsIgnoreCase(property.getParameter("VALUE"));
		String tzid = property.getParameter("TZID");
		Time t = new ICalendarTime(date || value.endsWith("Z") ? Time.TIMEZONE_UTC : tzid != null ? TimeZoneNormalizer.normalize(tzid) : TimeZone
			.getDefault().getID());
		try
		{
			t.parse(date ? value.substring(0, 8) : value);
			t.normalize(false);
		}
		catch (TimeFormatException e)
		{
			throw new MimeDirValueException("invalid " + property.getName() + " value '" + value + "'", e);
		}
		return t;
	}


	/**
	 * Returns the wire form of the time and sets the VALUE and TZID parameters of the property to
	 * match.
	 */
	static String format(MimeDirEntity property, Time t)
	{
		property.setParameter("VALUE", t.allDay ? "DATE" : null);
		property.setParameter("TZID", t.allDay || Time.TIMEZONE_UTC.equals(t.timezone) ? null : t.timezone);
		return t.format2445();
	}
}
