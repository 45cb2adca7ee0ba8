/*
 * Starts CardDAV setup on the UI thread with the activity's carddavUrl, read at the moment run
 * executes.
 */
package org.dmfs.android.anydav;

final class StartCardDavSetupRunnable implements Runnable
{
	final CalendarDiscoveryThread discoveryThread;

	StartCardDavSetupRunnable(CalendarDiscoveryThread thread)
	{
		discoveryThread = thread;
	}


	@Override
	public final void run()
	{
		discoveryThread.activity.startCardDavSetup(discoveryThread.activity.carddavUrl);
	}
}
