/*
 * Sends the app-updated receiver two package-replaced broadcasts under Robolectric. With master
 * sync on, nothing is posted. With it off, a single reminder appears on the sync channel. Firing
 * that reminder's action turns master sync back on and swaps the reminder for a confirmation that
 * has no actions.
 */
package org.dmfs.android.syncutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


@RunWith(RobolectricTestRunner.class)
public class AppUpdatedBroadcastReceiverTest
{
	@Test
	public void updateWithMasterSyncOffPostsReminderWhoseActionEnablesMasterSync() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		ShadowNotificationManager notifications = shadowOf(manager);

		ContentResolver.setMasterSyncAutomatically(true);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		// Broadcasts are delivered on the main looper, so it must be idled before the notification
		// count is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Zero here confirms that the receiver posts nothing while master sync is already on.
		assertEquals(0, notifications.size());

		ContentResolver.setMasterSyncAutomatically(false);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notifications.size());
		Notification disabled = notifications.getAllNotifications().get(0);
		assertEquals("Auto-sync is off", disabled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("notification_channel_sync", disabled.getChannelId());
		assertEquals("Synchronization", manager.getNotificationChannel("notification_channel_sync").getName());
		assertEquals("Turn on auto-sync", disabled.actions[0].title.toString());

		// Sending the action's pending intent is what re-enables master sync, and the count
		// staying at one shows that the confirmation replaces the reminder instead of adding a
		// second notification.
		disabled.actions[0].actionIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ContentResolver.getMasterSyncAutomatically());
		assertEquals(1, notifications.size());
		Notification enabled = notifications.getAllNotifications().get(0);
		assertEquals("Auto-sync is on", enabled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, NotificationCompat.getActionCount(enabled));
	}
}
