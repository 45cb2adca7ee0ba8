/*
 * Posted when every calendar that was found got filtered out; ends discovery in the activity.
 */
package org.dmfs.android.anydav;

final class NoCalendarsRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	NoCalendarsRunnable(CalendarDiscoveryThread thread)
	{
		discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishDiscovery(discoveryThread.activity);
	}
}
