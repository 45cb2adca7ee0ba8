package org.dmfs.caldav.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives {@link Intent#ACTION_SCREEN_ON} and starts a {@link NetworkSyncThread}, which waits for the network and requests a sync of the
 * accounts that sync on display on. Android delivers this broadcast only to receivers registered at run time: {@link SyncApplication}
 * registers one.
 */
public final class OnDisplayReceiver extends BroadcastReceiver
{
	/**
	 * The least time between two sync requests, in milliseconds.
	 */
	private final static long MIN_INTERVAL = 5 * 60 * 1000;

	/**
	 * When syncs were requested last, set by the {@link NetworkSyncThread}.
	 */
	volatile long lastSyncRequest;

	private NetworkSyncThread thread;


	@Override
	public synchronized void onReceive(Context context, Intent intent)
	{
		if ((thread == null || !thread.isAlive()) && System.currentTimeMillis() - lastSyncRequest > MIN_INTERVAL)
		{
			thread = new NetworkSyncThread(this, context.getApplicationContext());
			thread.start();
		}
	}


	/**
	 * Called by the {@link NetworkSyncThread} when it has requested the syncs.
	 */
	void onSyncRequested()
	{
		thread = null;
	}
}
