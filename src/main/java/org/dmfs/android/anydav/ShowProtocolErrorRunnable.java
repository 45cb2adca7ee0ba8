/*
 * Posted when the client throws a ClientProtocolException; it calls showConnectionError on the
 * discovery thread's activity.
 */
package org.dmfs.android.anydav;

final class ShowProtocolErrorRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowProtocolErrorRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionError(thread.activity);
	}
}
