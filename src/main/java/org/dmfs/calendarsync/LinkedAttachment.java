package org.dmfs.calendarsync;

import android.database.Cursor;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.visit.entity.SyncEntity;

/**
 * An attachment that is a link to a URL. Stored as an extended property of the event.
 */
public final class LinkedAttachment extends ExtendedProperty
{
	public LinkedAttachment(Cursor cursor)
	{
		super(cursor);
	}


	public LinkedAttachment(SyncEntity entity)
	{
		super(entity);
	}


	/**
	 * Reads an ATTACH property.
	 * 
	 * @throws IllegalArgumentException
	 *             if the property is not such an attachment.
	 */
	public LinkedAttachment(MimeDirEntity entity)
	{
		if (!"ATTACH".equalsIgnoreCase(entity.getName()) || !(entity instanceof TextEntity) || "BINARY".equalsIgnoreCase(entity.getParameter("VALUE")))
		{
			throw new IllegalArgumentException("not a LinkedAttachment: " + entity.getName());
		}
		values.put("_s", ((TextEntity) entity).getText());
		values.put("fmttype", entity.getParameter("FMTTYPE"));
		values.put("filename", entity.getParameter("FILENAME"));
		values.put("size", entity.getParameter("SIZE"));
	}


	@Override
	public String getTypeName()
	{
		return "LinkedAttachment";
	}
}
