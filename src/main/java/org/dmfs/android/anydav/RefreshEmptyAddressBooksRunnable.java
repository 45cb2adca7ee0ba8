package org.dmfs.android.anydav;

final class RefreshEmptyAddressBooksRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	RefreshEmptyAddressBooksRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showProtocolError(thread.activity);
	}
}
