package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.visit.entity.SyncEntity;

/**
 * An attachment whose data is part of the event. Stored as an extended property of the event.
 */
public final class InlineAttachment extends ExtendedProperty
{
	public InlineAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public InlineAttachment(SyncEntity entity)
	{
		super(entity);
	}


	@Override
	public String getTypeName()
	{
		return "InlineAttachment";
	}
}
