package org.dmfs.android.anydav;

/**
 * Tells the user that the server could not be reached.
 */
final class ShowCalendarGenericErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread2 thread;


	ShowCalendarGenericErrorRunnable(CalendarDiscoveryThread2 thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
