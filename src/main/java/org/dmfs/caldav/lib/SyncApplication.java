package org.dmfs.caldav.lib;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The app: registers the {@link OnDisplayReceiver} for screen-on while the app runs.
 */
public class SyncApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(new OnDisplayReceiver(), new IntentFilter(Intent.ACTION_SCREEN_ON));
	}
}
