package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.visit.entity.SyncEntity;

/**
 * An attachment the server manages (RFC 8607), known by its MANAGED-ID. Stored as an extended property of the event.
 */
public final class ManagedAttachment extends ExtendedProperty
{
	public ManagedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public ManagedAttachment(SyncEntity entity)
	{
		super(entity);
	}


	/**
	 * Reads an ATTACH property.
	 * 
	 * @throws IllegalArgumentException
	 *             if the property is not such an attachment.
	 */
	public ManagedAttachment(MimeDirEntity entity)
	{
		if (!"ATTACH".equalsIgnoreCase(entity.getName()) || !(entity instanceof TextEntity) || entity.getParameter("MANAGED-ID") == null)
		{
			throw new IllegalArgumentException("not a ManagedAttachment: " + entity.getName());
		}
		values.put("_s", ((TextEntity) entity).getText());
		values.put("managed-id", entity.getParameter("MANAGED-ID"));
		values.put("fmttype", entity.getParameter("FMTTYPE"));
		values.put("filename", entity.getParameter("FILENAME"));
		values.put("size", entity.getParameter("SIZE"));
	}


	@Override
	public String getTypeName()
	{
		return "ManagedAttachment";
	}
}
