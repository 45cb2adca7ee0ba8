package org.dmfs.android.anydav;

final class RefreshAddressBooksRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	RefreshAddressBooksRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
