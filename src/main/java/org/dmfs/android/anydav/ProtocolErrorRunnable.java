/*
 * Posted on a ClientProtocolException during discovery; shows the activity's discovery error.
 */
package org.dmfs.android.anydav;

final class ProtocolErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	ProtocolErrorRunnable(CalendarDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		OAuthAuthenticatorActivity.showDiscoveryError(discoveryThread.activity);
	}
}
