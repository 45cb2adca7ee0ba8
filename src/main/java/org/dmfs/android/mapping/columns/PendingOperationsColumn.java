package org.dmfs.android.mapping.columns;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.xml.DataKey;

/**
 * A blob column that holds {@link PendingOperations} as the sync adapters read them: <code>parse(DataKey.DEFAULT, blob)</code>.
 */
public final class PendingOperationsColumn extends AbstractColumn
{
	public PendingOperationsColumn(String name)
	{
		super(name);
	}


	@Override
	protected Object get(Cursor cursor, int index)
	{
		try
		{
			return new PendingOperations().parse(DataKey.DEFAULT, cursor.getBlob(index));
		}
		catch (IOException e)
		{
			// unreadable operations are dropped, the next change writes new ones
			return new PendingOperations();
		}
	}


	@Override
	protected void put(ContentValues values, Object value)
	{
		try
		{
			values.put(name, ((PendingOperations) value).toBytes(DataKey.DEFAULT, false));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("can't write pending operations", e);
		}
	}
}
