package org.dmfs.calendarsync;

import android.database.Cursor;

/**
 * Receives the extended property rows of an event.
 */
public interface ExtendedPropertyReader
{
	void readExtendedProperty(Cursor cursor);
}
