package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Receives the event rows that the {@link CalendarSyncClient} reads.
 */
public interface CursorListener
{
	void onRowLoaded(Cursor cursor);

	void onRowChanged(Cursor cursor);
}
