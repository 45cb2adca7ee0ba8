package org.dmfs.calendarsync;

import android.database.Cursor;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.calendar.EventSyncEntity;

/**
 * A source of all events of a calendar.
 */
public final class EventsSource implements CursorListener, MimeDirContext
{
	private final CalendarSyncClient handler;
	/**
	 * The events by their source.
	 */
	private final Map entries = new HashMap();
	private boolean initialized = false;
	private long calendarId;
	private Time start;
	private Time end;


	public EventsSource(CalendarSyncClient parentHandler, long calendarId, Time start, Time end)
	{
		this.handler = parentHandler;
		// The calendar id and range are set on the handler itself, not only kept in this object.
		handler.setCalendarId(calendarId);
		parentHandler.setRange(start, end);
		this.calendarId = calendarId;
		this.start = start;
		this.end = end;
	}


	@Override
	public String getLabel()
	{
		return null;
	}


	@Override
	public void setParameter(String key, String name)
	{
		return;
	}


	@Override
	public void setValues(List mapper)
	{
		return;
	}


	@Override
	public void onRowLoaded(Cursor p)
	{
	}


	@Override
	public boolean readProperty(MimeDirProperty prop) throws IOException
	{
		// The handler's batches are flushed only when an event has written something.
		boolean isSet = false;
		Iterator iter = entries.values().iterator();
		while (iter.hasNext())
		{
			EventEntity entry = (EventEntity) iter.next();
			isSet |= entry.readProperty(prop);
		}
		if (isSet)
		{
			handler.flushBatches();
		}
		return isSet;
	}


	@Override
	public void onRowChanged(Cursor p)
	{
		EventEntity entity = new EventEntity(p, handler);
		String source = entity.getKey();
		// not having a source means unsynced new event so we use the toString() as the source id
		if (source == null)
		{
			// Object.toString() gives a per-instance key, so unsynced events do not overwrite each
			// other under a null key.
			source = entity.toString();
		}
		entries.put(source, entity);
	}


	@Override
	public boolean hasFlag(int flags)
	{
		// True only for flags made of bits 0x01, 0x02 and 0x40.
		return (flags & 0x43) == flags;
	}


	@Override
	public SyncEntity[] getChildren()
	{
		if (initialized == false)
		{
			// the first access loads all events of the calendar
			handler.readEvents(calendarId, this);
			initialized = true;
		}
		SyncEntity[] res = new SyncEntity[entries.size()];
		return (SyncEntity[]) entries.values().toArray(res);
	}


	@Override
	public SyncEntity addChild(SyncEntity newChild)
	{
		EventEntity entity = null;
		try
		{
			if (newChild instanceof EventSyncEntity)
			{
				entity = new EventEntity(newChild, handler);
			}
			else
				throw new Exception("Incompatible Source Entity");
			String source = entity.getKey();
			if (source == null)
			{
				source = entity.toString();
			}
			entries.put(source, entity);
			return entity;
		}
		catch (Exception e)
		{
			// pass the exception on unchanged, checked ones are not declared here
			throw EventsSource.<RuntimeException> rethrow(e);
		}
	}


	@Override
	public SyncEntity removeChild(SyncEntity oldChild)
	{
		SyncEntity entry = null;
		if (!initialized)
		{
			// All events are loaded before the lookup by source.
			getChildren();
		}
		// pass #1: search by mime-dir source
		String key = oldChild.getKey();
		if (null == (entry = (SyncEntity) entries.get(key)))
		{
			// The second pass runs only when a range is set and there is a key (an unsynced event has
			// none), which is encoded like a stored sync id. Each lookup fills entries through the row
			// callbacks before entries is checked again.
			if (key != null && oldChild instanceof EventSyncEntity && (start != null || end != null))
			{
				// with a time range the event may not have been loaded yet, so try to load it by its sync id
				String syncId = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
				if (handler.findEventIdBySyncId(calendarId, syncId, this) != null)
				{
					if ((entry = (SyncEntity) entries.get(key)) != null)
					{
						return entry;
					}
				}
				if (handler.findEventByName(calendarId, syncId, this) != null)
				{
					entry = (SyncEntity) entries.get(key);
				}
			}
		}
		return entry;
	}


	@Override
	public void deleteChild(SyncEntity oldChild)
	{
		// Only events held by this source are removed.
		if (entries.containsValue(oldChild))
		{
			((EventEntity) oldChild).remove();
		}
	}


	@Override
	public String getTitle()
	{
		return "org.dmfs.calendar.eventsSource";
	}


	/**
	 * T is inferred as RuntimeException at the call site, so checked exceptions pass through
	 * unwrapped without being declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
