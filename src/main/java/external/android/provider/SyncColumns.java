/*
 * Gives the calendars table's URI and column names in the form used by the provider on this
 * device. The choice is made once, when the class loads, from ProviderVersion.isNewProvider.
 * Several constants are aliases of one column: DISPLAY_NAME, LABEL and CALENDAR_DISPLAY_NAME all
 * name the same column, and so do COLOR and CALENDAR_COLOR.
 */
package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The calendars table of the calendar provider.
 */
public final class SyncColumns implements BaseColumns, CalendarColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/calendars");

	public static final String ACCOUNT_NAME = accountNameColumn;
	public static final String ACCOUNT_TYPE = accountTypeColumn;
	public static final String CALENDAR_DISPLAY_NAME = ProviderVersion.isNewProvider ? "calendar_displayName" : "displayName";
	public static final String DISPLAY_NAME = CALENDAR_DISPLAY_NAME;
	public static final String LABEL = CALENDAR_DISPLAY_NAME;
	public static final String CALENDAR_COLOR = colorColumn;
	public static final String COLOR = colorColumn;
	public static final String VISIBLE = visibleColumn;
	public static final String ACCESS_LEVEL = accessLevelColumn;
	public static final String TIME_ZONE = ProviderVersion.isNewProvider ? "calendar_timezone" : "timezone";
}
