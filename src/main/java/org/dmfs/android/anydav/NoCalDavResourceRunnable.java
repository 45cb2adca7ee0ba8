/*
 * Posted by the calendar discovery thread when the DAV check fails, and shows the protocol error
 * on the UI thread.
 */
package org.dmfs.android.anydav;

final class NoCalDavResourceRunnable implements Runnable
{
	final ManualSetupCalendarDiscoveryThread thread;

	NoCalDavResourceRunnable(ManualSetupCalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
