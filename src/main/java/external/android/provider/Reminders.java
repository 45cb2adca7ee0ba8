package external.android.provider;

import android.net.Uri;

/**
 * The reminders table of the calendar provider.
 */
public final class Reminders
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/reminders");
}
