package org.dmfs.calendarsync;

import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;

/**
 * Generic sync entity for integer values. The flag {@link #loaded} marks a value copied from the
 * other side that has not been written yet.
 */
public final class TrackedItem implements IntFieldEntity
{
	public String name;
	public int revision;

	/**
	 * Entities built from local values start in state 5, and copies start in state 6.
	 */
	int syncState = 5;
	public boolean loaded = false;


	public TrackedItem(String name, int revision)
	{
		this.name = name;
		this.revision = revision;
	}


	/**
	 * If entity is not an IntFieldEntity, name stays null, revision 0 and loaded false.
	 */
	public TrackedItem(SyncEntity entity)
	{
		copyFrom(entity);
		syncState = 6;
	}


	@Override
	public String getKey()
	{
		return name;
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
			revision = ((IntFieldEntity) entity).getValue();
			name = entity.getKey();
			loaded = true;
		}
	}


	@Override
	public int getValue()
	{
		return revision;
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameEntity(entity) && revision == ((IntFieldEntity) entity).getValue();
	}


	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof IntFieldEntity && name.equals(entity.getKey());
	}


	@Override
	public boolean isUnchanged()
	{
		return !loaded;
	}
}
