/*
 * Posted to the UI thread by an address book discovery thread, and shows the protocol error for
 * that thread's activity.
 */
package org.dmfs.android.anydav;

final class NoAddressBooksRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	NoAddressBooksRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
