package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Receives the attendee rows of an event.
 */
public interface CursorHandler
{
	void readRecord(Cursor cursor);
}
