/*
 * Posted after a hostname mismatch, once the certificate is stored; it calls showCertificateDialog
 * for the thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowSslErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowSslErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(thread.activity);
	}
}
