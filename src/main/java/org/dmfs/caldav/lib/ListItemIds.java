package org.dmfs.caldav.lib;

import com.dorrinia.connect.sync.R;

/**
 * Views of a collection list row.
 */
public final class ListItemIds
{
	public static final int SETTINGS_BUTTON = R.id.settings_button;
}
