package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Receives the attendee rows of an event.
 */
public interface AttendeeReader
{
	void readAttendee(Cursor cursor);
}
