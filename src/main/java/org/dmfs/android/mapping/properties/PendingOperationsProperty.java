package org.dmfs.android.mapping.properties;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Map;

import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.android.data.columns.ColumnHandler;
import org.dmfs.android.mapping.columns.PendingOperationsColumn;
import org.dmfs.xml.DataKey;

/**
 * The {@link PendingOperations} of a row: changes of the given keys that the next sync sends to the server.
 */
public final class PendingOperationsProperty implements ColumnHandler
{
	private final DataKey key;
	private final PendingOperationsColumn column;
	private final DataKey[] keys;

	/**
	 * The operations of the row loaded last: still pending until a sync clears them, so {@link #store(Map, ContentValues)} keeps them.
	 */
	private PendingOperations loaded;


	/**
	 * @param keys
	 *            The keys whose changes are pending operations.
	 */
	public PendingOperationsProperty(DataKey key, PendingOperationsColumn column, DataKey... keys)
	{
		this.key = key;
		this.column = column;
		this.keys = keys;
	}


	@Override
	public boolean load(Cursor cursor, Map loadedValues)
	{
		Object operations = column.read(cursor);
		loaded = (PendingOperations) operations;
		Object old = loadedValues.put(key, operations);
		return operations == null ? old != null : !operations.equals(old);
	}


	/**
	 * Writes the operations of the changed keys with the loaded ones of the other keys, nothing if none of them changed.
	 */
	@Override
	public void store(Map pendingValues, ContentValues values)
	{
		PendingOperations operations = pendingValues.get(key) instanceof PendingOperations ? (PendingOperations) pendingValues.get(key)
			: new PendingOperations();
		for (DataKey changed : keys)
		{
			if (pendingValues.containsKey(changed))
			{
				operations.putOperation(changed, pendingValues.get(changed));
			}
		}
		if (operations.size() > 0)
		{
			for (DataKey kept : keys)
			{
				if (!pendingValues.containsKey(kept) && loaded != null && loaded.getOperation(kept) != null)
				{
					operations.putOperation(kept, loaded.getOperation(kept));
				}
			}
			column.write(values, operations);
		}
	}
}
