/*
 * Builds one calendar SyncAdapter per process when the service is first created and returns its
 * binder to every client that binds.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the calendar {@link SyncAdapter} for the system's sync manager.
 */
public final class CalendarSyncService extends Service
{
	private final static Object LOCK = new Object();
	private static SyncAdapter syncAdapter = null;


	@Override
	public void onCreate()
	{
		// The static field outlives each service instance, and the lock stops two concurrent
		// creations from building two adapters.
		synchronized (LOCK)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new SyncAdapter(getApplicationContext());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}
}
