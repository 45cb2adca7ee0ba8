package org.dmfs.calendarsync;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;

/**
 * Generic sync entity for integer values. The flag {@link #changed} marks a value copied from the
 * other side that has not been written yet.
 */
public final class SyncIntField implements IntFieldEntity
{
	public String key;
	public int value;

	/**
	 * Entities built from local values start in state 5, and copies start in state 6.
	 */
	int syncState = 5;
	public boolean changed = false;


	public SyncIntField(String key, int value)
	{
		this.key = key;
		this.value = value;
	}


	/**
	 * If entity is not an IntFieldEntity, key stays null, value 0 and changed false.
	 */
	public SyncIntField(SyncEntity entity)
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
		if (entity instanceof IntFieldEntity)
		{
			value = ((IntFieldEntity) entity).getValue();
			key = entity.getKey();
			changed = true;
		}
	}


	@Override
	public int getValue()
	{
		return value;
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameEntity(entity) && value == ((IntFieldEntity) entity).getValue();
	}


	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof IntFieldEntity && key.equals(entity.getKey());
	}


	@Override
	public boolean isUnchanged()
	{
		return !changed;
	}
}
