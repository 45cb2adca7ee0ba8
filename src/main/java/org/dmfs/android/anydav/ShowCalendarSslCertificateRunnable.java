package org.dmfs.android.anydav;

final class ShowCalendarSslCertificateRunnable implements Runnable
{
	final CalendarDiscoveryThread2 thread;

	ShowCalendarSslCertificateRunnable(CalendarDiscoveryThread2 thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(thread.activity);
	}
}
