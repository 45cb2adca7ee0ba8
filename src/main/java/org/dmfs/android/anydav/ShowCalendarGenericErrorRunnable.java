package org.dmfs.android.anydav;

/**
 * Tells the user that the server could not be reached.
 */
final class ShowCalendarGenericErrorRunnable implements Runnable
{
	final ManualSetupCalendarDiscoveryThread thread;


	ShowCalendarGenericErrorRunnable(ManualSetupCalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
