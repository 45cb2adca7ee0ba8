package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;

/**
 * Array ids of the calendar sync.
 */
public final class ArrayResources
{
	/**
	 * The package names of the task apps the tasks can be synced with.
	 */
	public final static int task_apps = R.array.task_apps;
}
