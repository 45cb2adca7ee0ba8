package org.dmfs.mimedir.icalendar;

import android.content.Context;

/**
 * Set-up of the iCalendar library for an app.
 */
public final class ICalendarConfig
{
	private ICalendarConfig()
	{
	}


	/**
	 * Called at the start of each sync. The library keeps no per-app state, floating times use the
	 * device's default zone.
	 */
	public static void init(Context context)
	{
	}
}
