/*
 * Posted for SSL failures that are not certificate-path errors; it calls showConnectionError on
 * the thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowGenericErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowGenericErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
