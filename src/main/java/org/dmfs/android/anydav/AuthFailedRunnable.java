/*
 * Posted by the discovery thread on an AuthenticationException; shows the activity's
 * authentication-failed message.
 */
package org.dmfs.android.anydav;

final class AuthFailedRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	AuthFailedRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showAuthFailed(discoveryThread.activity);
	}
}
