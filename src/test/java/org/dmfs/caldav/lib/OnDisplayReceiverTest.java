/*
 * Verifies that a screen-on broadcast makes the display receiver request a sync only for accounts
 * whose user data enables syncing on display-on, given an active connected network. The receiver
 * is found among the receivers registered at runtime and is polled until it records a sync
 * request.
 */
package org.dmfs.caldav.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;


@RunWith(RobolectricTestRunner.class)
public class OnDisplayReceiverTest
{
	@Test
	public void screenOnRequestsSyncForAccountsThatSyncOnDisplayOn() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// A connected Wi-Fi network is reported as active, and both accounts have automatic
		// calendar sync on, so the user-data flag is the only difference between them.
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
			ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AccountManager manager = AccountManager.get(app);
		Account on = new Account("on@example.org", "com.dorrinia.connect.sync.account");
		Account off = new Account("off@example.org", "com.dorrinia.connect.sync.account");
		for (Account account : new Account[] { on, off })
		{
			shadowOf(manager).addAccount(account);
			ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
		}
		manager.setUserData(on, "sync_on_display_on", "true");

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();

		OnDisplayReceiver receiver = null;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
		{
			if (wrapper.getBroadcastReceiver() instanceof OnDisplayReceiver)
			{
				receiver = (OnDisplayReceiver) wrapper.getBroadcastReceiver();
			}
		}
		// Waits up to 100 polls of 50 ms, five seconds in all, for lastSyncRequest to turn
		// nonzero, since the request may land after the main looper is idle.
		for (int i = 0; i < 100 && receiver.lastSyncRequest == 0; ++i)
		{
			Thread.sleep(50);
		}
		assertEquals(1, ShadowContentResolver.getStatus(on, "com.android.calendar").syncRequests);
		assertEquals(0, ShadowContentResolver.getStatus(off, "com.android.calendar").syncRequests);
	}
}
