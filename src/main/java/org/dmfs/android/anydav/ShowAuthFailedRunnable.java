/*
 * Posted when authentication fails; it calls handleUnauthorized on the thread's activity, as
 * ShowAuthFailedRetryRunnable does.
 */
package org.dmfs.android.anydav;

final class ShowAuthFailedRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowAuthFailedRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.handleUnauthorized(thread.activity);
	}
}
