/*
 * Posted for SSL failures not caused by chain validation; shows the activity's discovery error.
 */
package org.dmfs.android.anydav;

final class SslErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;


	SslErrorRunnable(CalendarDiscoveryThread thread)
	{
		discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showDiscoveryError(discoveryThread.activity);
	}
}
