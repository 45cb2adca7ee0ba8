package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The events table of the calendar provider, seen by a sync adapter.
 */
public final class Events implements BaseColumns, CalendarColumns, EventColumns
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.calendar/events");

	public static final String ACCOUNT_NAME = accountNameColumn;
	public static final String ACCOUNT_TYPE = accountTypeColumn;
	public static final String DIRTY = dirtyColumn;
	public static final String ACCESS_LEVEL = eventAccessLevelColumn;
	public static final String AVAILABILITY = availabilityColumn;
	public static final String ORIGINAL_SYNC_ID = originalSyncIdColumn;
	public static final String ORIGINAL_ID = "original_id";
	public static final String GUESTS_CAN_MODIFY = "guestsCanModify";

	/**
	 * The version (ETag) of the resource the event was read from.
	 */
	public static final String ETAG = ProviderVersion.isNewProvider ? "sync_data2" : "_sync_version";

	/**
	 * The sync data of one event row.
	 */
	public static final String SYNC_DATA = ProviderVersion.isNewProvider ? "sync_data1" : "_sync_local_id";
}
