/*
 * Posted when the server returns no calendars at all; ends discovery in the activity.
 */
package org.dmfs.android.anydav;

final class EmptyDiscoveryRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	EmptyDiscoveryRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishDiscovery(discoveryThread.activity);
	}
}
