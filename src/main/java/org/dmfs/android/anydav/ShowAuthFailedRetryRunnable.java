/*
 * Posted when the server refuses authorization; on the handler's thread it passes the thread's
 * activity to handleUnauthorized.
 */
package org.dmfs.android.anydav;

final class ShowAuthFailedRetryRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowAuthFailedRetryRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.handleUnauthorized(thread.activity);
	}
}
