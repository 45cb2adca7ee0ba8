/*
 * Reads a text column as a String and writes any non-null value as its toString(); for example, an
 * Integer 5 is stored as "5".
 */
package org.dmfs.android.mapping.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A text column.
 */
public final class StringColumn extends AbstractColumn
{
	public StringColumn(String name)
	{
		super(name);
	}


	@Override
	protected Object get(Cursor cursor, int index)
	{
		return cursor.getString(index);
	}


	@Override
	protected void put(ContentValues values, Object value)
	{
		values.put(name, value.toString());
	}
}
