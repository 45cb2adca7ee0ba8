package org.dmfs.android.anydav;

final class ShowAccountSelectionRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	ShowAccountSelectionRunnable(CalendarDiscoveryThread thread)
	{
		discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		discoveryThread.activity.startCardDavSetup(discoveryThread.activity.carddavUrl);
	}
}
