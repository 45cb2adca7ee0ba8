/*
 * Holds a ManualSetupCalendarDiscoveryThread, not an address book thread, and calls
 * showCertificateDialog for that thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowCalendarSslCertificateRunnable implements Runnable
{
	final ManualSetupCalendarDiscoveryThread thread;

	ShowCalendarSslCertificateRunnable(ManualSetupCalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(thread.activity);
	}
}
