package org.dmfs.android.anydav;

/**
 * Holds a string resource id.
 */
public final class StringResIds
{
	public static final int stringId = R.string.please_logon;
}
