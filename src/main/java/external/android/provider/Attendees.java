package external.android.provider;

import android.net.Uri;

/**
 * The attendees table of the calendar provider.
 */
public final class Attendees
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/attendees");
}
