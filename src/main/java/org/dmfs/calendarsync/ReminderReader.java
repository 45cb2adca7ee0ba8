package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Receives the reminder rows of an event.
 */
public interface ReminderReader
{
	void readReminder(Cursor cursor);
}
