package external.android.provider;

import android.os.Build;

/**
 * Tells which calendar provider the device has. The column names in {@link CalendarColumns} and {@link EventColumns} are picked from this flag.
 */
public final class ProviderVersion
{
	/**
	 * <code>true</code> for the provider of API level 14 and above, the one with the CalendarContract column names.
	 */
	public static boolean isNewProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
