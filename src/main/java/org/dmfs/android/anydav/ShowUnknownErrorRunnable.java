/*
 * Posted for any exception no earlier catch matched; it calls showConnectionError on the discovery
 * thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowUnknownErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowUnknownErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
