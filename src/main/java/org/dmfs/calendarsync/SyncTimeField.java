/*
 * Holds one named Time value as a sync entity, matched to others by key alone and compared by the
 * instant it holds. Built from a key and a Time, it starts unchanged with sync state 5. Copied
 * from another TimeFieldEntity, it is marked changed with state 6.
 */
package org.dmfs.calendarsync;

import android.text.format.Time;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.TimeFieldEntity;

/**
 * Sync entity for Time fields
 * 
 * 
 */
public final class SyncTimeField implements TimeFieldEntity
{
	public String key;
	public Time value;

	int syncState = 5;
	public boolean changed = false;

	public SyncTimeField(String key, Time value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * copyFrom ignores any source that is not a TimeFieldEntity, which leaves key and value null.
	 */
	public SyncTimeField(SyncEntity entity)
	{
		copyFrom(entity);
		syncState = 6;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public String getParentId()
	{
		return null;
	}

	@Override
	public boolean isDefaultFlag(int flag)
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
		// Takes the source's Time and key together and marks the field changed, so isUnchanged
		// then returns false.
		if (entity instanceof TimeFieldEntity)
		{
			value = ((TimeFieldEntity) entity).getValue();
			key = entity.getKey();
			changed = true;
		}
	}

	@Override
	public Time getValue()
	{
		return value;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Two null values match. Otherwise both must hold the same instant, Time has no equals of its own.
		return isSameEntity(entity)
				&& ((value == null && ((TimeFieldEntity) entity).getValue() == null) || (value != null && ((TimeFieldEntity) entity).getValue() != null
					&& Time.compare(value, ((TimeFieldEntity) entity).getValue()) == 0));
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof TimeFieldEntity && key.equals(entity.getKey());
	}

	@Override
	public boolean isUnchanged()
	{
		return !changed;
	}
}
