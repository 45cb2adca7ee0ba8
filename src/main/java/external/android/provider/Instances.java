package external.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <ul>
 * Has the following queries capabilities
 * <li>Query {@link #instancesWhenUri} with a start, end uris to get all
 * instances in that interval</li>
 * <li>Query {@link #instancesWhenByDayUri} with a startDay, end to get all
 * instances in that interval</li>
 * </ul>
 * 
 * 
 */
public final class Instances implements BaseColumns, CalendarColumns, EventColumns
{
	/**
	 * Selection "<column>=1", which matches rows whose visibility flag is 1. The column name is
	 * taken from SyncColumns, so it follows that class's provider-version choice.
	 */
	private static final String visibleSelection = SyncColumns.visibleColumn + "=1";

	/**
	 * Queries the database to find all instance instances with a range between
	 * start and end ms
	 */
	public static final Uri instancesWhenUri = Uri.parse("content://com.android.calendar/instances/when");

	/**
	 * Queries the database to find all instance instances with a range between
	 * startDay and endDay Julian days.
	 */
	public static final Uri instancesWhenByDayUri = Uri.parse("content://com.android.calendar/instances/whenbyday");
}
