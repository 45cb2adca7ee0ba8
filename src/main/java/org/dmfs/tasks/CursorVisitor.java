package org.dmfs.tasks;

import android.database.Cursor;

/**
 * Visitor interface to executed on cursor results.
 * 
 */
public interface CursorVisitor
{
	/**
	 * Reads the provides rows of the result set.
	 * 
	 * @param cursor
	 */
	public void readRow(Cursor cursor);


	/**
	 * Called by visitTask and visitOriginalInstance; TaskEntitySource ignores it.
	 */
	public void readFields(Cursor cursor);
}
