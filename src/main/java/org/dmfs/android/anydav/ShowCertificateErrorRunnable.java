/*
 * Posted after the first certificate of a failed path is stored on the activity; it then calls
 * showCertificateDialog for it.
 */
package org.dmfs.android.anydav;

final class ShowCertificateErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowCertificateErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(thread.activity);
	}
}
