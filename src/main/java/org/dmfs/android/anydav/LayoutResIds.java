package org.dmfs.android.anydav;

/**
 * Holds a layout resource id.
 */
public final class LayoutResIds
{
	public static final int layoutId = R.layout.select_calendar;
}
