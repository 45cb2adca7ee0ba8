/*
 * Posted once address books are found; on the handler's thread it calls the activity's
 * selectCalendars to offer them.
 */
package org.dmfs.android.anydav;

final class ShowAddressBookListRunnable implements Runnable
{
	final AddressBookDiscoveryThread thread;

	ShowAddressBookListRunnable(AddressBookDiscoveryThread thread)
	{
		this.thread = thread;
	}

	@Override
	public final void run()
	{
		thread.activity.selectCalendars();
	}
}
