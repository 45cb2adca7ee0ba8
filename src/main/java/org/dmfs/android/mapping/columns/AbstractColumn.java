package org.dmfs.android.mapping.columns;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A provider column of a certain value type.
 */
public abstract class AbstractColumn
{
	protected final String name;


	public AbstractColumn(String name)
	{
		this.name = name;
	}


	/**
	 * Returns the value of this column in the current row, <code>null</code> if it's null or the cursor hasn't the column.
	 */
	public final Object read(Cursor cursor)
	{
		int index = cursor.getColumnIndex(name);
		return index < 0 || cursor.isNull(index) ? null : get(cursor, index);
	}


	/**
	 * Puts the given value (may be <code>null</code>) into the given {@link ContentValues}.
	 */
	public final void write(ContentValues values, Object value)
	{
		if (value == null)
		{
			values.putNull(name);
		}
		else
		{
			put(values, value);
		}
	}


	protected abstract Object get(Cursor cursor, int index);


	protected abstract void put(ContentValues values, Object value);
}
