/*
 * Builds one task sync adapter per process when the service is first created and returns its
 * binder to every client that binds.
 */
package org.dmfs.caldav.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the {@link CalDavTaskSyncAdapter} for the system's sync manager.
 */
public final class TaskSyncService extends Service
{
	private final static Object LOCK = new Object();
	private static CalDavTaskSyncAdapter syncAdapter = null;


	@Override
	public void onCreate()
	{
		// The static field outlives each service instance, and the lock stops two concurrent
		// creations from building two adapters.
		synchronized (LOCK)
		{
			if (syncAdapter == null)
			{
				syncAdapter = new CalDavTaskSyncAdapter(getApplicationContext());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return syncAdapter.getSyncAdapterBinder();
	}
}
