/*
 * Represents one event reminder, loaded from a reminders cursor row or copied from another
 * AlarmEntity. copyFrom and markForRemoval only set flags; commit turns them into delete and
 * insert steps on a SyncAlarmOperation and clears the flag it handled. The key is built from
 * method and minutes, so it serves as both identity and value.
 */
package org.dmfs.calendarsync;

import android.database.Cursor;

import java.io.IOException;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AlarmEntity;

/**
 * Sync entity for reminders.
 * 
 * 
 */
public final class SyncAlarm implements AlarmEntity
{
	private int method;
	private int minutes = 0;
	private long rowId = -1;

	protected boolean pendingRemoval = false;
	protected int syncState;
	protected boolean changed = false;

	public SyncAlarm()
	{
		method = -1;
		minutes = 0;
		syncState = 2;
	}

	public SyncAlarm(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		minutes = cursor.getInt(cursor.getColumnIndex("minutes"));
		method = cursor.getInt(cursor.getColumnIndex("method"));
		// A zero-minute row gets sync state 4 instead of 5 only when SyncAdapter.removeZeroAlarms
		// is set.
		if (minutes == 0 && SyncAdapter.removeZeroAlarms)
		{
			syncState = 4;
		}
		else
		{
			syncState = 5;
		}
	}

	public SyncAlarm(SyncEntity entity)
	{
		copyFrom(entity);
		syncState = 6;
	}

	@Override
	public String getKey()
	{
		// Example: method 1 and minutes 15 give the class-name prefix followed by 1x15, so two
		// alarms match only when both numbers match.
		return "org.dmfs.sync.entities.calendar.SyncAlarm" + Integer.toString(method) + "x" + Integer.toString(minutes);
	}

	@Override
	public String getParentId()
	{
		return null;
	}

	@Override
	public boolean isDefaultFlag(int flag)
	{
		return flag == 0;
	}

	@Override
	public boolean isUnchanged()
	{
		return false;
	}

	@Override
	public String getSyncId()
	{
		return null;
	}

	@Override
	public int getSyncState()
	{
		return syncState;
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (entity instanceof AlarmEntity)
		{
			method = ((AlarmEntity) entity).getMethod();
			minutes = ((AlarmEntity) entity).getMinutes();
			changed = true;
		}
	}

	/**
	 * Removal wins over a pending change. The result is true whenever a flag was handled, even
	 * when method -1 meant nothing was queued.
	 */
	public final boolean commit(SyncAlarmOperation operation) throws IOException
	{
		if (pendingRemoval)
		{
			if (method != -1)
			{
				// an alarm with method -1 has no row to remove
				operation.setRowId(rowId);
				operation.buildDelete();
				operation.addToBatch();
			}
			pendingRemoval = false;
			return true;
		}
		else if (changed)
		{
			// A loaded row is replaced rather than updated: its delete is queued before the
			// insert, and buildDelete resets the operation's row id to -1, which buildInsert
			// requires or it throws.
			if (rowId != -1L)
			{
				if (method != -1)
				{
					operation.setRowId(rowId);
					operation.buildDelete();
					operation.addToBatch();
					operation.buildInsert(minutes, method);
					operation.addToBatch();
				}
			}
			else if (method != -1)
			{
				operation.buildInsert(minutes, method);
				operation.addToBatch();
			}
			changed = false;
			return true;
		}
		return false;
	}

	public void markForRemoval()
	{
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAlarm", "removing alarm");
		pendingRemoval = true;
	}

	@Override
	public int getMethod()
	{
		return method;
	}

	@Override
	public int getMinutes()
	{
		return minutes;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// isSameEntity already compares method and minutes through the key, so a true result here
		// implies equal values.
		return isSameEntity(entity) && ((AlarmEntity) entity).getMethod() == method;
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof AlarmEntity && getKey().equals(entity.getKey());
	}
}
