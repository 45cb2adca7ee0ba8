package org.dmfs.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncAdapterType;
import android.os.Bundle;

/**
 * Sets the periodic syncs of an account.
 */
public final class SyncSettings
{
	/**
	 * Syncs every authority the account is syncable for every given number of seconds.
	 */
	public static void apply(Account account, long seconds, Bundle extras)
	{
		for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes())
		{
			if (account.type.equals(type.accountType) && ContentResolver.getIsSyncable(account, type.authority) > 0)
			{
				apply(account, seconds, extras, type.authority);
			}
		}
	}


	/**
	 * Syncs the given authority of the account every given number of seconds.
	 */
	public static void apply(Account account, long seconds, Bundle extras, String authority)
	{
		ContentResolver.addPeriodicSync(account, authority, new Bundle(extras), seconds);
	}
}
