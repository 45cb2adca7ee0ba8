/*
 * Posted when chain validation failed but no certificate path was available; shows the discovery
 * error.
 */
package org.dmfs.android.anydav;

final class SslCertMissingRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	SslCertMissingRunnable(CalendarDiscoveryThread thread)
	{
		this.discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showDiscoveryError(discoveryThread.activity);
	}
}
