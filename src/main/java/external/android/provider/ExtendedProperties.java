package external.android.provider;

import android.net.Uri;

/**
 * The extendedproperties table of the calendar provider.
 */
public final class ExtendedProperties
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/extendedproperties");
}
