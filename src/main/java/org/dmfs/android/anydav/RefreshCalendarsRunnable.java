package org.dmfs.android.anydav;

final class RefreshCalendarsRunnable implements Runnable
{
	final ManualSetupCalendarDiscoveryThread thread;

	RefreshCalendarsRunnable(ManualSetupCalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
