package org.dmfs.android.anydav;

final class RefreshCalendarsRunnable implements Runnable
{
	final CalendarDiscoveryThread2 thread;

	RefreshCalendarsRunnable(CalendarDiscoveryThread2 thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
