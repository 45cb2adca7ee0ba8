/*
 * Writes a C:time-range element whose start and end are converted to UTC basic-format timestamps
 * ending in Z.
 */
package org.dmfs.dav.filters;

import android.text.format.Time;

/**
 * A time-range of a comp-filter, written in UTC.
 */
public class TimeRangeFilter
{
	private final Time start;
	private final Time end;


	public TimeRangeFilter(Time start, Time end)
	{
		this.start = start;
		this.end = end;
	}


	private static String utc(Time time)
	{
		// Works on a copy, so switching the zone leaves the caller's Time untouched.
		Time t = new Time(time);
		t.switchTimezone(Time.TIMEZONE_UTC);
		return t.format("%Y%m%dT%H%M%S") + "Z";
	}


	void write(StringBuilder out)
	{
		out.append("<C:time-range start=\"").append(utc(start)).append("\" end=\"").append(utc(end)).append("\"/>");
	}
}
