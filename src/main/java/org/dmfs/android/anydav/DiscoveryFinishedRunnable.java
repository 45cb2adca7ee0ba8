/*
 * Posted when the server's DAV response check fails; ends discovery in the activity.
 */
package org.dmfs.android.anydav;

final class DiscoveryFinishedRunnable implements Runnable
{
	DiscoveryFinishedRunnable(CalendarDiscoveryThread thread)
	{
		this.discoveryThread = thread;
	}

	final CalendarDiscoveryThread discoveryThread;


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.finishDiscovery(discoveryThread.activity);
	}
}
