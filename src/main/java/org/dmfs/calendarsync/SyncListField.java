/*
 * Holds one named list value as a sync entity, matched to others by key alone and compared by list
 * content. Built from a key and a list, it starts unchanged with sync state 5. Copied from another
 * ListFieldEntity, it is marked changed with state 6.
 */
package org.dmfs.calendarsync;

import java.util.List;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.ListFieldEntity;

/**
 * Generic list field
 * 
 * 
 */
public final class SyncListField implements ListFieldEntity
{
	public String key;
	public List value;

	int syncState = 5;
	public boolean changed = false;

	public SyncListField(String key, List value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * copyFrom ignores any source that is not a ListFieldEntity, which leaves key and value null.
	 */
	public SyncListField(SyncEntity entity)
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
		if (entity instanceof ListFieldEntity)
		{
			value = ((ListFieldEntity) entity).getValue();
			key = entity.getKey();
			changed = true;
		}
	}

	@Override
	public List getValue()
	{
		return value;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Uses List.equals, so two lists match when they hold equal elements in the same order;
		// two null values also match.
		return isSameEntity(entity)
				&& ((value == null && ((ListFieldEntity) entity).getValue() == null) || (value != null && value.equals(((ListFieldEntity) entity).getValue())));
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof ListFieldEntity && key.equals(entity.getKey());
	}

	@Override
	public boolean isUnchanged()
	{
		return !changed;
	}
}
