package org.dmfs.android.mapping.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * An integer column that holds a flag: 0 is <code>false</code>, anything else <code>true</code>; written as 1 or 0.
 */
public final class BooleanColumn extends AbstractColumn
{
	public BooleanColumn(String name)
	{
		super(name);
	}


	@Override
	protected Object get(Cursor cursor, int index)
	{
		return cursor.getInt(index) != 0;
	}


	@Override
	protected void put(ContentValues values, Object value)
	{
		values.put(name, ((Boolean) value) ? 1 : 0);
	}
}
