package org.dmfs.android.authorityservices;

import com.dorrinia.connect.sync.R;

/**
 * Messages of the collections screen.
 */
public final class MessageIds
{
	/**
	 * Shown when master sync, which was off, has been turned on.
	 */
	public static final int masterSyncDisabled = R.string.authority_master_sync_disabled;
}
