/*
 * Reads and writes an ARGB colour as a plain integer. AbstractColumn handles nulls, so put
 * receives only non-null values, and each must be an Integer or the cast throws
 * ClassCastException.
 */
package org.dmfs.android.mapping.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An integer column that holds an ARGB colour.
 */
public final class ColorColumn extends AbstractColumn
{
	public ColorColumn(String name)
	{
		super(name);
	}


	@Override
	protected Object get(Cursor cursor, int index)
	{
		return cursor.getInt(index);
	}


	@Override
	protected void put(ContentValues values, Object value)
	{
		values.put(name, (Integer) value);
	}
}
