/*
 * Posted when discovery fails with an exception not handled elsewhere; shows the activity's
 * discovery error.
 */
package org.dmfs.android.anydav;

final class DiscoveryErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	DiscoveryErrorRunnable(CalendarDiscoveryThread thread)
	{
		discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showDiscoveryError(discoveryThread.activity);
	}
}
