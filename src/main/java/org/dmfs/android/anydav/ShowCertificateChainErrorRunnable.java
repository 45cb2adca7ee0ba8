/*
 * Posted when certificate validation fails without a certificate path; it calls
 * showConnectionError on the thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowCertificateChainErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowCertificateChainErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
