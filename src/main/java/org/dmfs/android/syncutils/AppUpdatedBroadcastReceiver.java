package org.dmfs.android.syncutils;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import java.io.IOException;

import org.dmfs.android.notifications.NotificationInflater;
import org.dmfs.carddav.lib.R;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A {@link BroadcastReceiver} that shows a notification after an app update if master sync is disabled and that enables master sync on request.
 * 
 */
public class AppUpdatedBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Both notifications share one id, so the confirmation replaces the warning.
	 */
	private final static int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A switch on a String throws NullPointerException if the intent carries no action.
		switch (intent.getAction())
		{
			// This case shows a notification only while master sync is off.
			case Intent.ACTION_MY_PACKAGE_REPLACED:
				// only display notification if sync is disabled
				if (!ContentResolver.getMasterSyncAutomatically())
				{
					// If the notification cannot be inflated, nothing is shown and the broadcast
					// still completes normally.
					try
					{
						Notification n = NotificationInflater.inflate(context, R.xml.notification_master_sync_disabled,
							new org.dmfs.android.notifications.parameters.ContextParameters(context));
						NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n);
					}
					catch (IOException e)
					{
						// nothing to do
					}
					catch (XmlPullParserException e)
					{
						// nothing to do
					}
					catch (org.dmfs.xmlobjects.pull.ParserException e)
					{
						// nothing to do
					}
				}
				break;
			case "org.dmfs.android.ENABLE_MASTER_SYNC":
				// Master sync is switched on before the confirmation is inflated, so a failing
				// notification does not stop it.
				ContentResolver.setMasterSyncAutomatically(true);

				try
				{
					Notification n = NotificationInflater.inflate(context, R.xml.notification_master_sync_enabled,
						new org.dmfs.android.notifications.parameters.ContextParameters(context));
					NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, n);
				}
				catch (IOException e)
				{
					// nothing to do
				}
				catch (XmlPullParserException e)
				{
					// nothing to do
				}
				catch (org.dmfs.xmlobjects.pull.ParserException e)
				{
					// nothing to do
				}
		}
	}

}
