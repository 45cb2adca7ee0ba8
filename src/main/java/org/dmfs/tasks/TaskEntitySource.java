package org.dmfs.tasks;

import android.database.Cursor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.logging.Logger;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.SyncClassEntity;

/**
 * A wrapper that provides the task of a task list
 * 
 */
public final class TaskEntitySource implements MimeDirContext, CursorVisitor
{

	/**
	 * Maps the sync id (or the string form if there is none) to the entity.
	 */
	private final Map<String, Task> entities = new HashMap<String, Task>();

	private final ProviderTaskStore store;

	/**
	 * Indicates whether the taks have been read yet.
	 */
	private boolean loaded = false;

	private long listId;


	public TaskEntitySource(ProviderTaskStore store, long listId)
	{
		this.store = store;
		this.store.setTimestamp(listId);
		this.listId = listId;
	}


	@Override
	public final String getLabel()
	{
		return null;
	}


	/**
	 * Creates an entity from the current row of the cursor.
	 * 
	 * @param cursor
	 */
	@Override
	public final void readRow(Cursor cursor)
	{
		Task task = new Task(cursor, store);
		String syncId = task.getSyncId();
		if (syncId == null)
		{
			syncId = task.toString();
		}
		entities.put(syncId, task);
	}


	@Override
	public final void setParameter(String key, String value)
	{
	}


	@Override
	public final void setValues(List values)
	{
	}


	@Override
	public final boolean readProperty(MimeDirProperty field) throws IOException
	{
		boolean result = false;
		for (Iterator<Task> iter = entities.values().iterator(); iter.hasNext();)
		{
			Task entity = iter.next();
			result |= entity.readProperty(field);
		}
		// Flushed after every read: Task.setParameter queues updates outside readProperty, and an
		// empty batch writes nothing.
		store.flushBatches();
		return result;
	}


	@Override
	public final void readFields(Cursor cursor)
	{
		// not interested
	}


	@Override
	public final boolean hasFlag(int flag)
	{
		// True only when every bit of flag is also set in 0x43. For example, 0x41 & 0x43 = 0x41
		// gives true, 0x04 & 0x43 = 0 gives false, and a zero flag gives true.
		return (flag & 0x43) == flag;
	}


	@Override
	public final SyncEntity[] getChildren()
	{
		// Loaded lazily and only once; children added later are returned from the map without
		// another query.
		if (!loaded)
		{
			store.visitListTasks(listId, this);
			loaded = true;
		}
		return entities.values().toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public final SyncEntity addChild(SyncEntity child)
	{
		try
		{
			// Only SyncClassEntity children are accepted; anything else is thrown as an unwrapped
			// checked Exception through sneakyThrow.
			if (child instanceof SyncClassEntity)
			{
				Task entity = new Task(child, store);
				String key = entity.getSyncId();
				if (key != null)
				{
					entities.put(key, entity);
				}
				else
				{
					entities.put(entity.toString(), entity);
				}
				return entity;
			}
			else
			{
				throw new Exception("Incompatible Source Entity");
			}
		}
		catch (Exception e)
		{
			throw TaskEntitySource.<RuntimeException> sneakyThrow(e);
		}
	}


	/**
	 * Returns a matching EventEntry for the given entity ignoring all labels. This method loads all events into memory.
	 */
	@Override
	public final SyncEntity removeChild(SyncEntity child)
	{
		// Nothing is removed here; this only looks up the entity by sync id. Entities stored under
		// a toString key can never be found, and a child without a sync id yields null.
		if (!loaded)
		{
			getChildren();
		}
		String key = child.getSyncId();
		if (key != null)
		{
			return entities.get(key);
		}
		return null;
	}


	@Override
	public final void deleteChild(SyncEntity child)
	{
		// A linear search over the values; the map only ever holds Task instances, which
		// makes the cast below hold.
		if (entities.containsValue(child))
		{
			Logger.debug("org.dmfs.calendar.eventsSource", "removing " + child.getSyncId());
			// mark the entity as deleted
			((Task) child).markDeleted();
		}
		else
		{
			if (child != null)
			{
				Logger.debug("org.dmfs.calendar.eventsSource", "entity not found " + child.getSyncId());
			}
			else
			{
				Logger.debug("org.dmfs.calendar.eventsSource", "tried to remove null entity");
			}
		}
	}


	@Override
	public final String getTitle()
	{
		return "org.dmfs.calendar.eventsSource";
	}


	/**
	 * Rethrows the given throwable without wrapping it, even if it's a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		// The cast to T is erased, so the original throwable is rethrown unchanged. The return
		// type only lets callers write "throw sneakyThrow(e)".
		throw (T) throwable;
	}
}
