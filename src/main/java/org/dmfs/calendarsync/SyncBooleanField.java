/*
 * Holds one named boolean flag as a sync entity, matched to others by key alone and compared by
 * value. Built from a key and a value, it starts unchanged with sync state 5. Copied from another
 * BooleanFieldEntity, it is marked changed with state 6.
 */
package org.dmfs.calendarsync;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.BooleanFieldEntity;

/**
 * Generic sync entity for boolean flags
 * 
 * 
 */

public final class SyncBooleanField implements BooleanFieldEntity
{
	public String key;
	public boolean value;

	int syncState = 5;
	public boolean changed = false;

	public SyncBooleanField(String key, boolean value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * copyFrom ignores any source that is not a BooleanFieldEntity, which leaves key null and
	 * value false.
	 */
	public SyncBooleanField(SyncEntity entity)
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
		if (entity instanceof BooleanFieldEntity)
		{
			value = ((BooleanFieldEntity) entity).getValue();
			key = entity.getKey();
			changed = true;
		}
	}

	@Override
	public boolean getValue()
	{
		return value;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameEntity(entity) && value == ((BooleanFieldEntity) entity).getValue();
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof BooleanFieldEntity && key.equals(entity.getKey());
	}

	@Override
	public boolean isUnchanged()
	{
		// In this class only copyFrom sets changed, so a field built from a key and a value
		// reports itself unchanged.
		return !changed;
	}
}
