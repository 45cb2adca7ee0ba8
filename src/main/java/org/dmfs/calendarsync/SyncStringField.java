/*
 * Holds one named string value as a sync entity, matched to others by key alone and compared by
 * text. Built from a key and a string, it starts unchanged with sync state 5. Copied from another
 * StringFieldEntity, it is marked changed with state 6.
 */
package org.dmfs.calendarsync;

import android.text.TextUtils;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.StringFieldEntity;

/**
 * Generic long string field
 * 
 * 
 */
public final class SyncStringField implements StringFieldEntity
{
	public String key;
	public String value;

	int syncState = 5;
	public boolean changed = false;

	public SyncStringField(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	/**
	 * copyFrom ignores any source that is not a StringFieldEntity, which leaves key and value
	 * null.
	 */
	public SyncStringField(SyncEntity entity)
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
		if (entity instanceof StringFieldEntity)
		{
			value = ((StringFieldEntity) entity).getValue();
			key = entity.getKey();
			changed = true;
		}
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// TextUtils.equals treats two null values as equal and a null against any string as
		// different.
		return isSameEntity(entity) && TextUtils.equals(value, ((StringFieldEntity) entity).getValue());
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof StringFieldEntity && key.equals(entity.getKey());
	}

	@Override
	public boolean isUnchanged()
	{
		return !changed;
	}
}
