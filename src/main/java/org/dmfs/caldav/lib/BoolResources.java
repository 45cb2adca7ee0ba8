/*
 * Constants bound to the library's R boolean ids; each is a resource id to read with
 * Resources.getBoolean, not the value itself.
 */
package org.dmfs.caldav.lib;

import org.dmfs.carddav.lib.R;

/**
 * Boolean ids of the calendar sync.
 */
public final class BoolResources
{
	public final static int add_apple_default_alarm = R.bool.add_apple_default_alarm;
	public final static int sync_everything_long_term = R.bool.sync_everything_long_term;
	public final static int sync_everything_regular = R.bool.sync_everything_regular;
}
