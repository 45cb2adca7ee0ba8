package org.dmfs.caldav.authenticator;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.caldav.lib.ArrayResources;

import com.dorrinia.connect.sync.R;

/**
 * What the sync adapters and the account setup share: the installed task apps, the synced authorities and the colours for new calendars.
 */
public final class AuthenticatorActivity
{
	/**
	 * The colours of new calendars the server gives no colour (the palette of the account setup, org.dmfs.android.anydav.AuthenticatorActivity).
	 */
	public final static int[] COLORS = { -4194304, -16728064, -16777024, -4145152, -16727872, -4194112, -8372224, -16744384, -12582784, -8388544,
		-12550144, -16760704, -8388608, -16744448, -16777088, -8355840, -8388480, -16744320, -65536, -16711936, -16776961, -32768, -8323328, -8388353, -65408,
		-16711808, -16744193 };


	/**
	 * Whether task lists are synced: a task app is installed.
	 */
	public static boolean isTasksEnabled(Context context)
	{
		return !getTaskApps(context).isEmpty();
	}


	/**
	 * Whether calendars are synced; the calendar provider is part of Android.
	 */
	public static boolean isCalendarEnabled(Context context)
	{
		return true;
	}


	/**
	 * The authority of the tasks provider.
	 */
	public static String getTasksAuthority(Context context)
	{
		return context.getString(R.string.org_dmfs_tasks_authority);
	}


	/**
	 * Returns the package names of the installed task apps.
	 */
	public static List<String> getTaskApps(Context context)
	{
		List<String> result = new ArrayList<String>();
		PackageManager packageManager = context.getPackageManager();
		for (String app : context.getResources().getStringArray(ArrayResources.task_apps))
		{
			try
			{
				packageManager.getPackageInfo(app, 0);
				result.add(app);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// not installed
			}
		}
		return result;
	}
}
