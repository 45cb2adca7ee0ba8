package org.dmfs.caldav.lib;

import com.dorrinia.connect.sync.R;

/**
 * Layouts of the collection lists.
 */
public final class LayoutIds
{
	/**
	 * A row of a collection list: name ({@code android:id/text1}), coloured check box ({@code android:id/checkbox}) and settings button.
	 */
	public static final int SYNC_LIST_ITEM = R.layout.sync_list_item;
}
