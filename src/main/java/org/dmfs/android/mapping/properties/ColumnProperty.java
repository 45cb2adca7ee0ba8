/*
 * Links one DataKey to one typed column. load copies the row's value into the loaded map and
 * reports whether it changed; store writes the pending value only when the key is present.
 * Subclasses fix the column type.
 */
package org.dmfs.android.mapping.properties;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.data.columns.ColumnHandler;
import org.dmfs.android.mapping.columns.AbstractColumn;
import org.dmfs.xml.DataKey;

/**
 * The value of one key, kept in one column.
 */
public abstract class ColumnProperty implements ColumnHandler
{
	private final DataKey key;
	private final AbstractColumn column;


	public ColumnProperty(DataKey key, AbstractColumn column)
	{
		this.key = key;
		this.column = column;
	}


	@Override
	public final boolean load(Cursor cursor, Map loadedValues)
	{
		Object value = column.read(cursor);
		Object old = loadedValues.put(key, value);
		// Example: old "a", new null gives true; old null, new null gives false; old 3, new 3
		// gives false.
		return value == null ? old != null : !value.equals(old);
	}


	@Override
	public final void store(Map pendingValues, ContentValues values)
	{
		// A key mapped to null writes a null column, while an absent key leaves the column out of
		// the update.
		if (pendingValues.containsKey(key))
		{
			column.write(values, pendingValues.get(key));
		}
	}
}
