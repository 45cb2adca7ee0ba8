package org.dmfs.android.authorityservices;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the settings binder of the service to a {@link DavEntitySettingsActivity} and starts loading the entity.
 */
final class EntityServiceConnection implements ServiceConnection
{
	private final DavEntitySettingsActivity activity;


	EntityServiceConnection(DavEntitySettingsActivity activity)
	{
		this.activity = activity;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		activity.binder = (DataBinder) service;
		activity.bound = true;
		activity.binder.startLoading(activity);
	}


	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		activity.binder = null;
		activity.bound = false;
	}
}
