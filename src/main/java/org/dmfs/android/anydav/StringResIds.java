package org.dmfs.android.anydav;

/**
 * Holds the menu resource id of the setup screen.
 */
public final class StringResIds
{
	public static final int stringId = R.menu.setup;
}
