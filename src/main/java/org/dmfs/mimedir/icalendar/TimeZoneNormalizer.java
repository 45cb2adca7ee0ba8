package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Maps the TZIDs that clients send to Olson time zone ids.
 */
public final class TimeZoneNormalizer
{
	private final static Set<String> IDS = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));


	private TimeZoneNormalizer()
	{
	}


	/**
	 * Returns a known zone id as it is; for an id with a prefix (like "/example.org/20050126_1/Europe/Berlin") the
	 * longest known tail; else the id unchanged. Null gives null.
	 */
	public static String normalize(String tzid)
	{
		if (tzid == null || IDS.contains(tzid))
		{
			return tzid;
		}
		String tail = tzid;
		int slash;
		while ((slash = tail.indexOf('/')) >= 0)
		{
			tail = tail.substring(slash + 1);
			if (IDS.contains(tail))
			{
				return tail;
			}
		}
		return tzid;
	}
}
