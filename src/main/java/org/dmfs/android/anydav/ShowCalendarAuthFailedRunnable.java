package org.dmfs.android.anydav;

/**
 * Tells the user that the server refused the credentials.
 */
final class ShowCalendarAuthFailedRunnable implements Runnable
{
	final ManualSetupCalendarDiscoveryThread thread;


	ShowCalendarAuthFailedRunnable(ManualSetupCalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.handleUnauthorized(thread.activity);
	}
}
