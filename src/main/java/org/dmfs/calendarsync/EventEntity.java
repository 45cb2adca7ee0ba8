/*
 * Holds one stored event and its instances as EventInstance children, built either from a provider
 * cursor row, where onRowChanged derives the row id, source, title and a status, or from a remote
 * EventSyncEntity, which gives status 6 and copies its children. Instances are loaded lazily from
 * the EventStore through loadById and readByName, which call back onRowLoaded. getChildren
 * triggers that load. readProperty passes each property to every instance. remove() sets a flag so
 * that the next readProperty takes the removal path and resets the flags.
 */
package org.dmfs.calendarsync;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import external.android.provider.Events;

import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.sync.SyncException;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.VisitException;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.calendar.ChildEntity;
import org.dmfs.visit.entity.calendar.EventSyncEntity;

/**
 * An entity representing a single event containing all its instances.
 */

public final class EventEntity implements CursorListener, EventSyncEntity, MimeDirContext
{
	private final static String LOG_TAG = "org.dmfs.calendar.CalendarEntity";
	/**
	 * Holds EventInstance objects in the order they were loaded or added.
	 */
	private ArrayList children = new ArrayList();
	/**
	 * Stays -1 for an entity built from a remote entity, so loadInstances never queries the store
	 * for it.
	 */
	private long eventId = -1;
	private int status;
	private String title;
	private String source;
	private String syncData; // the sync_data2 column of the event, read on API 14+
	private boolean modified = false;
	private boolean removing = false;
	private boolean loaded = false;
	private EventInstance mainInstance = null;
	private EventStore parentContext;


	/**
	 * copyFrom first removes the current children through getChildren, but with eventId still -1
	 * nothing is loaded, so that list is empty here.
	 */
	public EventEntity(SyncEntity ourEntity, EventStore aContext) throws IOException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, MimeDirFormatException, SyncException
	{
		if (ourEntity instanceof EventSyncEntity)
		{
			this.status = 6;
			source = ourEntity.getKey();
			title = ((EventSyncEntity) ourEntity).getLabel();
			parentContext = aContext;
			copyFrom(ourEntity);
		}
		else
			throw new IOException("incompatible syncClass");
	}


	/**
	 * Rows whose derived status is 1 defer loading their instances until the first getChildren
	 * call.
	 */
	public EventEntity(Cursor cursor, EventStore context)
	{
		this.parentContext = context;
		onRowChanged(cursor);
		if (status != 1)
		{
			Logger.info(LOG_TAG, "loading event data for " + source);
			loadInstances();
		}
	}


	/**
	 * Load the instances of this event from the provider
	 */
	private void loadInstances()
	{
		// Runs at most once after a successful id lookup, and never without a row id. If
		// loadById() returns false, a later getChildren() tries again.
		if (!loaded && eventId != -1)
		{
			// read all the instances
			loaded = parentContext.loadById(eventId, this);
			// Without a source, only the rows found by id become children.
			if (TextUtils.isEmpty(source))
			{
				return;
			}
			// The source is encoded the same way onRowChanged decodes it, so the lookup matches
			// the stored sync id form; each matching row arrives through onRowLoaded.
			parentContext.readByName(Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), this);

			// On API 11+ see if instances were cancelled. We need the main event instance for this:
			if (mainInstance == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				// The cancellation check runs only above API 10 (GINGERBREAD_MR1) and only when a
				// non-exception instance was loaded.
				return;
			}
			Iterator iter = children.iterator();
			while (iter.hasNext())
			{
				ChildEntity e = (ChildEntity) iter.next();
				if (e instanceof EventInstance)
				{
					// An instance with a cancelled time is deleted, unlinked from the main event
					// and recorded as a cancelled date on mainInstance.
					Time time = ((EventInstance) e).getCancelledTime();
					if (time != null)
					{
						try
						{
							Logger.debug(LOG_TAG, "removing cancelled instance " + e.getSource());
							((EventInstance) e).remove(); // remove from db
							((EventInstance) e).unlink(); // clear reference to main event
							mainInstance.cancelInstance(time); // mark as cancelled
						}
						catch (Exception e1)
						{
							// The failure is caught per instance, so the remaining instances are
							// still checked.
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}


	@Override
	public String getLabel()
	{
		return title;
	}


	@Override
	public void onRowLoaded(Cursor cursor)
	{
		EventInstance instance = new EventInstance(cursor, parentContext);
		// An instance without its own sync data inherits the event row's sync_data2 value.
		if (TextUtils.isEmpty(instance.getSyncData()) && !TextUtils.isEmpty(syncData))
		{
			instance.setSyncData(syncData);
		}
		// If several non-exception rows load, the last one becomes mainInstance.
		if (!instance.isException())
		{
			mainInstance = instance;
		}
		children.add(instance);
	}


	@Override
	public void setSyncData(String s)
	{
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			((EventInstance) iter.next()).setSyncData(s);
		}
	}


	@Override
	public void setValues(List mapper)
	{
		return;
	}


	@Override
	public void setParameter(String key, String name) throws IOException
	{
		// Nothing changes when the name equals the current title; otherwise the new key and name
		// are also pushed to each instance.
		if (!TextUtils.equals(title, name))
		{
			title = name;
			source = key;
			Iterator iter = children.iterator();
			while (iter.hasNext())
			{
				((EventInstance) iter.next()).setParameter(key, name);
			}
		}
	}


	@Override
	public void copyFrom(SyncEntity newBie) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, MimeDirFormatException, SyncException
	{
		if (newBie instanceof EventSyncEntity)
		{
			// Each existing instance is told to remove itself before the new children are added,
			// and the entity is then flagged modified.
			Iterator iter = Arrays.asList(getChildren()).iterator();
			while (iter.hasNext())
			{
				EventInstance instance = (EventInstance) iter.next();
				instance.remove();
			}
			iter = ((EventSyncEntity) newBie).getChildSet().iterator();
			while (iter.hasNext())
			{
				addChild((SyncEntity) iter.next());
			}
			this.source = newBie.getKey();
			this.title = ((EventSyncEntity) newBie).getLabel();
			modified = true;
		}
		else
			throw new IOException("incompatible syncclass");
	}


	@Override
	public boolean isDefaultFlag(int status)
	{
		// True only for 0 or 2: for 2, 2&2 is 2, but for 3, 3&2 is 2, which is not 3.
		return (status & 2) == status;
	}


	@Override
	public boolean readProperty(MimeDirProperty prop) throws IOException
	{
		boolean isSet = false;
		// On the removal path every instance receives the property, both flags are cleared, and
		// the result is always true.
		if (removing)
		{
			Iterator iter = children.iterator();
			while (iter.hasNext())
			{
				EventInstance instance = (EventInstance) iter.next();
				instance.readProperty(prop);
			}
			this.modified = false;
			this.removing = false;
			return true;
		}
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			EventInstance instance = (EventInstance) iter.next();
			// The |= runs every instance's readProperty; the result is true if any one of them
			// wrote something.
			isSet |= instance.readProperty(prop);
		}
		return isSet;
	}


	public void remove()
	{
		// The flag is set first so that the next readProperty call takes the removal path.
		this.removing = true;
		SyncEntity[] instances = getChildren();
		for (SyncEntity instance : instances)
		{
			((EventInstance) instance).remove();
		}
		Logger.info(LOG_TAG, "removing event " + source);
	}


	@Override
	public void onRowChanged(Cursor p)
	{
		eventId = p.getLong(p.getColumnIndex("_id"));

		boolean hasException = false;
		// _sync_id takes precedence; the row counts as an exception only when it is empty and
		// ORIGINAL_SYNC_ID is set.
		String syncId = p.getString(p.getColumnIndex("_sync_id"));
		if (TextUtils.isEmpty(syncId))
		{
			syncId = p.getString(p.getColumnIndex(Events.ORIGINAL_SYNC_ID));
			hasException = !TextUtils.isEmpty(syncId);
			if (hasException)
			{
				Logger.info(LOG_TAG, "loading source from exception");
			}
		}
		if (!TextUtils.isEmpty(syncId))
		{
			try
			{
				source = new String(Base64.decode(syncId, Base64.NO_WRAP | Base64.URL_SAFE));
				// A decoded source that does not start with "http", or a sync id that fails to
				// decode, leaves the source null, which leads to status 2 below.
				if (!source.startsWith("http"))
				{
					Logger.warn(LOG_TAG, "illegal source '" + source + "' in calendar " + p.getLong(p.getColumnIndex("calendar_id"))
						+ " - assuming new event");
					source = null;
				}
			}
			catch (Exception e)
			{
				Logger.warn(LOG_TAG, "illegal base-64 '" + syncId + "' in calendar " + p.getLong(p.getColumnIndex("calendar_id"))
					+ " - assuming new event");
				source = null;
			}
		}
		title = p.getString(p.getColumnIndex(Events.ETAG));
		boolean deleted = (p.getInt(p.getColumnIndex("deleted")) != 0);
		// A deleted row never counts as dirty, so a deleted exception row can reach status 3 only
		// through the sync id rewrite or the local-changes check.
		boolean modified = (p.getInt(p.getColumnIndex(Events.DIRTY)) != 0 && !deleted);
		// determine status:
		status = 1;
		// The first matching branch wins; for example, a deleted non-exception row gets 4 even
		// when it has no source.
		if (deleted && !hasException)
		{
			status = 4;
		}
		else if (TextUtils.isEmpty(source))
		{
			status = 2;
		}
		else if (modified)
		{
			status = 3;
		}
		else if (EventInstance.needsSyncIdRewrite(syncId))
		{
			status = 3;
		}
		else if (parentContext.hasLocalChanges(syncId))
		{
			// an instance (exception) of the event was changed or cancelled on the device
			status = 3;
		}
		// The sync_data2 column is read only on API 14 and higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			syncData = p.getString(p.getColumnIndex("sync_data2"));
		}
	}


	@Override
	public boolean hasFlag(int flags)
	{
		// True only when flags uses no bits other than 1 and 8: 9 and 8 pass, 2 fails.
		return (flags & 9) == flags;
	}


	@Override
	public boolean isSameValue(SyncEntity ent)
	{
		// Only status-1 events can compare equal.
		return status == 1 && isSameEntity(ent) && TextUtils.equals(title, ((EventSyncEntity) ent).getLabel());
	}


	@Override
	public boolean isSameEntity(SyncEntity other)
	{
		// Two entities that both have a null source compare as the same entity.
		return (other instanceof EventSyncEntity && TextUtils.equals(source, other.getKey()));
	}


	@Override
	public SyncEntity[] getChildren()
	{
		// The returned array is a snapshot; later additions to children do not show up in it.
		if (!loaded)
		{
			loadInstances();
		}
		EventInstance[] res = new EventInstance[children.size()];
		return (EventInstance[]) children.toArray(res);
	}


	@Override
	public String getParentId()
	{
		return title;
	}


	@Override
	public SyncEntity addChild(SyncEntity newChild) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, MimeDirFormatException, SyncException
	{
		SyncEntity entity = null;
		// A child that is not a ChildEntity is neither wrapped nor stored, and the method returns
		// null.
		if (newChild instanceof ChildEntity)
		{
			entity = new EventInstance(newChild, parentContext);
			children.add(entity);
		}
		return entity;
	}


	@Override
	public String getKey()
	{
		return source;
	}


	@Override
	public String getSyncId()
	{
		return source;
	}


	@Override
	public SyncEntity removeChild(SyncEntity oldChild)
	{
		// This only finds the first child matching oldChild; nothing is taken out of children.
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			SyncEntity entity = (SyncEntity) iter.next();
			if (entity.isSameEntity(oldChild))
			{
				return entity;
			}
		}
		return null;
	}


	@Override
	public int getSyncState()
	{
		return status;
	}


	@Override
	public void deleteChild(SyncEntity child)
	{
		// Only children already in the list are removed from the provider; the list itself is
		// unchanged.
		if (children.contains(child))
		{
			((EventInstance) child).remove();
		}
	}


	@Override
	public boolean isUnchanged()
	{
		return false;
	}


	@Override
	public String getTitle()
	{
		return source;
	}


	@Override
	public Set getChildSet()
	{
		// Returns a copy, so changes to the set leave children untouched.
		return new HashSet(children);
	}

}
