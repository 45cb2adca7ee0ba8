/*
 * Posted by the discovery thread when an AuthorizationException ends discovery; shows the
 * activity's authentication-failed message.
 */
package org.dmfs.android.anydav;

final class AuthFailedRetryRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	AuthFailedRetryRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showAuthFailed(discoveryThread.activity);
	}
}
