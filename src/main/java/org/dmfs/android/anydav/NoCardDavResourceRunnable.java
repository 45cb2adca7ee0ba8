/*
 * When posted to the UI thread, shows the protocol error for the activity of an address book
 * discovery thread.
 */
package org.dmfs.android.anydav;

final class NoCardDavResourceRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	NoCardDavResourceRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
