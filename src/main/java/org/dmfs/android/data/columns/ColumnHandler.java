package org.dmfs.android.data.columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

/**
 * Moves the values of one or more keys between a provider row and the value maps of a binder.
 */
public interface ColumnHandler
{
	/**
	 * Reads the values of the current row of the cursor into the given map.
	 * 
	 * @return <code>true</code> if a value in the map changed.
	 */
	public boolean load(Cursor cursor, Map loadedValues);


	/**
	 * Writes the values that this handler takes from the given map to the given {@link ContentValues}.
	 */
	public void store(Map pendingValues, ContentValues values);
}
