/*
 * Launches the sync-trigger activity with a sync intent for one account. It checks that the
 * activity finishes at once after requesting a manual sync for each authority the account is
 * syncable for. It also checks that the intent's own extras are not copied into the sync extras
 * and that a toast reports the request.
 */
package org.dmfs.android.syncutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class TriggerSyncActivityTest
{
	@Test
	public void syncIntentRequestsManualSyncForEachSyncableAuthority()
	{
		Account account = new Account("jane@example.org", "com.dorrinia.connect.sync.account");
		// Three adapter types are registered for the account's type, but the contacts authority is
		// marked not syncable, so only two authorities should receive a request.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
			new SyncAdapterType("com.android.calendar", account.type, true, true),
			new SyncAdapterType("org.dmfs.tasks", account.type, true, true),
			new SyncAdapterType("com.android.contacts", account.type, true, true) });
		ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
		ContentResolver.setIsSyncable(account, "org.dmfs.tasks", 1);
		ContentResolver.setIsSyncable(account, "com.android.contacts", 0);

		Intent intent = new Intent("android.intent.action.SYNC");
		intent.putExtra("account", account);
		intent.putExtra("org.dmfs.SHOW_TOAST", true);
		ActivityController<TriggerSyncActivity> controller = Robolectric.buildActivity(TriggerSyncActivity.class, intent).create();

		assertTrue(controller.get().isFinishing());
		for (String authority : new String[] { "com.android.calendar", "org.dmfs.tasks" })
		{
			ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
			assertEquals(1, status.syncRequests);
			Bundle extras = status.syncExtras;
			assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
			// The account and the toast flag travel in the intent, yet neither may end up in the
			// sync request's extras.
			assertFalse(extras.containsKey("account"));
			assertFalse(extras.containsKey("org.dmfs.SHOW_TOAST"));
		}
		assertEquals(0, ShadowContentResolver.getStatus(account, "com.android.contacts").syncRequests);
		assertEquals("Sync requested for jane@example.org", ShadowToast.getTextOfLatestToast());
		// Two toasts match the two authorities synced, and the latest one carries the account
		// name.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
