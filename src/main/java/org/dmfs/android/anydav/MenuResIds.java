package org.dmfs.android.anydav;

/**
 * Holds the menu resource id of the setup screen.
 */
public final class MenuResIds
{
	public static final int setupMenu = R.menu.setup;
}
