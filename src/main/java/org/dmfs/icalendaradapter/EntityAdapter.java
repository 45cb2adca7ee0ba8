package org.dmfs.icalendaradapter;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.calendarsync.SyncBooleanField;
import org.dmfs.calendarsync.SyncListField;
import org.dmfs.calendarsync.SyncStringField;
import org.dmfs.calendarsync.SyncTimeField;
import org.dmfs.calendarsync.SyncIntField;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;

/**
 * Base of the adapters that present an iCalendar component as a sync entity whose children are
 * the field entities of the component.
 */
public abstract class EntityAdapter implements SyncEntity, MimeDirContext
{
	protected final List<SyncEntity> entities = new ArrayList<SyncEntity>();

	protected String uid;

	protected boolean allDay;


	public String getUid()
	{
		return uid;
	}


	@Override
	public String getSyncId()
	{
		return getKey();
	}


	/**
	 * Puts the field into the children, replacing a field with the same key. Fields put here
	 * count as unchanged.
	 */
	private void put(SyncEntity field)
	{
		for (Iterator<SyncEntity> i = entities.iterator(); i.hasNext();)
		{
			if (field.getKey().equals(i.next().getKey()))
			{
				i.remove();
			}
		}
		entities.add(field);
	}


	protected void setText(String key, String value)
	{
		put(new SyncStringField(key, value));
	}


	protected void setTime(String key, Time value)
	{
		put(new SyncTimeField(key, value));
	}


	protected void setBoolean(String key, boolean value)
	{
		put(new SyncBooleanField(key, value));
	}


	/**
	 * Stores nothing for a null value.
	 */
	protected void setInt(String key, Integer value)
	{
		if (value != null)
		{
			put(new SyncIntField(key, value));
		}
	}


	protected void setTimeList(String key, List<Time> value)
	{
		put(new SyncListField(key, value));
	}
}
