package org.dmfs.davsync;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dmfs.calendar.CalendarCollection;
import org.dmfs.calendarsync.ResourceDescriptor;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.CreateResult;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.icalendaradapter.VEventAdapter;
import org.dmfs.icalendaradapter.VTodoAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirComponent;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.TextEntity;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VEvent;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.sync.SyncException;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.SyncVisitor;
import org.dmfs.visit.VisitException;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.calendar.ChildEntity;
import org.dmfs.visit.entity.calendar.EventSyncEntity;
import org.dmfs.visit.entity.types.SyncClassEntity;

/**
 * The server side of a sync: the event resources of a calendar collection that the last {@link CalDavClient#sync(String, boolean, boolean)} reported as
 * changed or removed, or of a task collection the tasks of those resources, one item per VTODO. Resources the engine asks for by href are fetched. New, changed and deleted resources are written by
 * {@link #readProperty(MimeDirProperty)}.
 */
public final class DavResourceSource implements MimeDirContext
{
	/**
	 * Log tag passed to Logger.verbose after each upload.
	 */
	private final static String TAG = "org.dmfs.davsync.DavResourceSource";

	/**
	 * Every server request goes through this client; getChildren and hasFlag also read the results
	 * of its last sync.
	 */
	private final CalDavClient client;
	/**
	 * Known resources keyed by href, in load order; getChildren returns them and readProperty
	 * writes them in that order.
	 */
	private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
	/**
	 * Resources made by addChild that have no href yet; readProperty writes them, stores them in
	 * resources under the href the server gave, and empties this list.
	 */
	private final List<Resource> created = new ArrayList<Resource>();
	/**
	 * Makes getChildren read the server only on its first call; later calls rebuild the child list
	 * from the resources map.
	 */
	private boolean loaded = false;


	public DavResourceSource(CalDavClient client)
	{
		this.client = client;
	}


	@Override
	public String getLabel()
	{
		return null;
	}


	@Override
	public void setParameter(String name, String value)
	{
	}


	@Override
	public void setValues(List values)
	{
	}


	/**
	 * Uploads new and changed resources and deletes removed ones.
	 */
	@Override
	public boolean readProperty(MimeDirProperty property) throws IOException, InstantiationException, DavException, DavResponseException,
		MimeDirException, MimeDirParseException, MimeDirFormatException
	{
		// Each write reports whether it sent a request; the results are or-ed, so one upload or
		// delete makes the whole call return true.
		boolean written = false;
		// Existing resources are written first, then the ones queued by addChild.
		for (Resource resource : new ArrayList<Resource>(resources.values()))
		{
			written |= resource.write(property);
		}
		for (Resource resource : created)
		{
			written |= resource.write(property);
			// The key is the href that write got from the server, so removeChild and getChildren
			// find the new resource by it later.
			resources.put(resource.href, resource);
		}
		created.clear();
		return written;
	}


	/**
	 * {@link SyncVisitor#COMPLETE} is set unless the last sync was an incremental sync-collection, which lists only the changes.
	 */
	@Override
	public boolean hasFlag(int flag)
	{
		// COMPLETE depends on the client; any other flag is true only when it uses no bits outside
		// 5 (bits 1 and 4), so 0, 1, 4 and 5 give true and 2 gives false.
		return flag == SyncVisitor.COMPLETE ? !client.isSyncCollection() : (flag & 5) == flag;
	}


	@Override
	public SyncEntity[] getChildren() throws IOException, DavException, DavResponseException
	{
		if (!loaded)
		{
			// Set before any request, so the server is read at most once per source.
			loaded = true;
			List<String> changed = new ArrayList<String>();
			// The iterator is raw, so each element becomes a String through toString.
			for (Iterator iter = client.getChangedHrefs(); iter.hasNext();)
			{
				changed.add(iter.next().toString());
			}
			// All changed hrefs are requested together first; fetch then asks the client for each
			// calendar and ETag one at a time.
			client.multiget(changed);
			for (String href : changed)
			{
				// A changed href whose calendar comes back null is left out of the map, because
				// fetch stores nothing for it.
				fetch(href);
			}
			for (Iterator iter = client.getRemovedHrefs(); iter.hasNext();)
			{
				String href = iter.next().toString();
				// A removed href becomes a Resource with no ETag, no calendar and state 4; having
				// no calendar it has no tasks, so it is listed as itself, and write and
				// removeChild treat state 4 as already gone from the server.
				resources.put(href, new Resource(href, null, null, 4));
			}
		}
		List<SyncEntity> children = new ArrayList<SyncEntity>();
		for (Resource resource : resources.values())
		{
			if (resource.todos.isEmpty())
			{
				children.add(resource);
			}
			children.addAll(resource.todos);
		}
		return children.toArray(new SyncEntity[children.size()]);
	}


	/**
	 * Stores the fetched calendar as a Resource with state 5, replacing any entry with the same
	 * href; returns null, storing nothing, when the client gives no calendar.
	 */
	private Resource fetch(String href) throws IOException, DavException
	{
		VCalendar calendar = client.fetchCalendar(href);
		if (calendar == null)
		{
			return null;
		}
		String etag = client.getEtag(href);
		// The ETag the client reports for the href wins; the calendar's own ETag is used only when
		// that one is null or empty.
		Resource resource = new Resource(href, TextUtils.isEmpty(etag) ? calendar.getEtag() : etag, calendar, 5);
		resources.put(href, resource);
		return resource;
	}


	/**
	 * Creates a new resource with the content of a local one.
	 */
	@Override
	public SyncEntity addChild(SyncEntity child) throws IOException, InstantiationException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, SyncException
	{
		// It starts with no href, ETag or calendar and with state 6; the null href makes write
		// create it on the server rather than update it.
		Resource resource = new Resource(null, null, null, 6);
		created.add(resource);
		// Local tasks arrive as SyncClassEntity; anything else goes through copyFrom, which throws
		// IOException unless it is an EventSyncEntity.
		if (child instanceof SyncClassEntity)
		{
			// a new task resource
			resource.calendar = new VCalendar();
			resource.calendar.setEntity(VEvent.createEntity("", "VERSION", "2.0"));
			resource.calendar.setEntity(VEvent.createEntity("", "PRODID", "-//Dorrinia//Connect//EN"));
			VTodoAdapter todo = new VTodoAdapter(child, resource.calendar);
			// A fresh UUID becomes the task's UID, so each new task resource has a UID of its own.
			todo.setUid(UUID.randomUUID().toString());
			// Marked dirty so that write uploads it even if no further edit follows.
			resource.dirty = true;
			resource.todos.add(new TodoItem(resource, todo, null));
			// The engine gets the task, not the resource, the same shape getChildren gives for
			// task resources.
			return resource.todos.get(0);
		}
		resource.copyFrom(child);
		return resource;
	}


	/**
	 * Returns the resource (or task) with the key (href, or href@millis for an overridden task instance) of the given local one, fetching the resource if
	 * the last sync didn't list it; <code>null</code> if the server doesn't have it.
	 */
	@Override
	public SyncEntity removeChild(SyncEntity child)
	{
		// An overridden task instance is looked up by its source, the resource href, because its
		// own key carries an extra @ suffix; any other entity is looked up by its key.
		String href = child instanceof SyncClassEntity && ((SyncClassEntity) child).hasRecurrenceId() ? ((SyncClassEntity) child).getSource() : child
			.getKey();
		// A local entity with no key has never been on the server, so nothing can match it.
		if (href == null)
		{
			return null;
		}
		Resource resource = resources.get(href);
		if (resource == null)
		{
			// A resource the last sync did not list is fetched on demand, so an unchanged one can
			// still be compared.
			try
			{
				resource = fetch(href);
			}
			catch (Exception e)
			{
				// a failed request must not look like a deleted resource
				throw DavResourceSource.<RuntimeException> rethrow(e);
			}
		}
		// A missing resource or a removed placeholder gives null; a resource without tasks is
		// returned as it is.
		if (resource == null || resource.state == 4 || resource.todos.isEmpty())
		{
			return resource == null || resource.state == 4 ? null : resource;
		}
		for (TodoItem todo : resource.todos)
		{
			if (todo.isSameEntity(child))
			{
				return todo;
			}
		}
		return null;
	}


	@Override
	public void deleteChild(SyncEntity child)
	{
		if (child instanceof Resource)
		{
			((Resource) child).deleted = true;
		}
		else if (child instanceof TodoItem)
		{
			((TodoItem) child).todo.markRemoved();
			((TodoItem) child).removed = true;
			((TodoItem) child).resource.dirty = true;
		}
	}


	@Override
	public String getTitle()
	{
		return "org.dmfs.davsync.DavResourceSource";
	}


	/**
	 * Throws any Throwable without declaring it: the cast to T is unchecked and erased at run
	 * time, and callers choose T as RuntimeException, so checked exceptions pass through
	 * unwrapped. The return type lets callers write throw rethrow(e) so the compiler sees the
	 * branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * One event resource on the server: a VCALENDAR with the VEVENTs of one UID, or one task resource, a VCALENDAR with the VTODOs of one UID.
	 */
	private final class Resource implements EventSyncEntity
	{
		/**
		 * Null until the server has created the resource; write sets it from the create result,
		 * and setParameter can also set it.
		 */
		private String href;
		/**
		 * Sent with each put and replaced by the ETag the server returns.
		 */
		private String etag;
		/**
		 * Null for removed placeholders and for resources from addChild until copyFrom or the task
		 * branch builds one.
		 */
		private VCalendar calendar;
		/**
		 * Handed to each adapter the constructor makes; write and removeChild treat 4 as a removed
		 * placeholder.
		 */
		private final int state;
		private final List<VEventAdapter> instances = new ArrayList<VEventAdapter>();
		/**
		 * Filled only when the calendar has no VEVENT; its emptiness is how getChildren and
		 * removeChild tell event and task resources apart.
		 */
		private final List<TodoItem> todos = new ArrayList<TodoItem>();
		/**
		 * Set by each edit; write uploads only dirty resources and clears the flag.
		 */
		private boolean dirty;
		/**
		 * Set by deleteChild, or by write when every task is removed; write clears it again.
		 */
		private boolean deleted;


		Resource(String href, String etag, VCalendar calendar, int state)
		{
			this.href = href;
			this.etag = etag;
			this.calendar = calendar;
			this.state = state;
			if (calendar != null)
			{
				// VEVENTs are wrapped first so the VTODO loop can see whether there are any.
				for (MimeDirComponent event : calendar.getComponents(VEvent.class))
				{
					instances.add(new VEventAdapter(calendar, (VEvent) event, href, etag, state));
				}
				for (MimeDirComponent todo : calendar.getComponents(VTodo.class))
				{
					if (instances.isEmpty())
					{
						todos.add(new TodoItem(this, new VTodoAdapter(calendar, (VTodo) todo, href, etag, state), (VTodo) todo));
					}
				}
			}
		}


		/**
		 * Writes the resource to the server if it was changed or deleted.
		 */
		boolean write(MimeDirProperty property) throws IOException, InstantiationException, DavException, MimeDirException, MimeDirParseException,
			MimeDirFormatException
		{
			// a task resource whose tasks are all removed is deleted
			boolean removed = dirty && !todos.isEmpty();
			// Example: a dirty resource with two tasks, one removed, leaves removed false and is
			// uploaded; with both removed it is deleted; with no tasks removed is false from the
			// start.
			for (TodoItem todo : todos)
			{
				removed &= todo.removed;
			}
			deleted |= removed;
			if (deleted)
			{
				deleted = false;
				// A resource without href was never created and a state 4 placeholder is already
				// gone, so neither sends a request and write returns false.
				if (href != null && state != 4)
				{
					client.deleteResource(href);
					return true;
				}
				return false;
			}
			if (!dirty)
			{
				return false;
			}
			dirty = false;
			// Every event adapter and task adapter is handed the property before the calendar is
			// sent.
			for (VEventAdapter instance : instances)
			{
				instance.readProperty(property);
			}
			for (TodoItem todo : todos)
			{
				todo.todo.readProperty(property);
			}
			if (href == null)
			{
				String collection = ((ResourceDescriptor) property).getResource().getUri().toString();
				// Example: a collection "/cal/home" or "/cal/home/" gives "/cal/home/" plus a
				// random UUID plus ".ics".
				String path = (collection.endsWith("/") ? collection : collection + "/") + UUID.randomUUID().toString() + ".ics";
				CreateResult result = client.createEvent(new CalendarCollection(((ResourceDescriptor) property).getResource()), path, calendar);
				// The href the server returns is resolved against the requested path, so a
				// relative answer becomes a full href; a null answer leaves the resource without
				// one.
				href = result.href == null ? null : URI.create(path).resolve(result.href).toString();
				etag = result.etag;
			}
			else
			{
				// putCalendar takes the current ETag and returns the new one, which the next put
				// and isSameValue use.
				etag = client.putCalendar(href, etag, calendar);
			}
			Logger.verbose(TAG, "uploaded " + href + " etag " + etag);
			return true;
		}


		@Override
		public String getKey()
		{
			return href;
		}


		@Override
		public String getParentId()
		{
			return null;
		}


		@Override
		public boolean isDefaultFlag(int flag)
		{
			// True only for 0 and 1; any bit other than 1 in flag makes it false.
			return (flag & 1) == flag;
		}


		@Override
		public String getSyncId()
		{
			return href;
		}


		@Override
		public int getSyncState()
		{
			return state;
		}


		/**
		 * Replaces the content by the instances of the other (local) resource, keeping the UID of this one.
		 */
		@Override
		public void copyFrom(SyncEntity entity) throws IOException, DavException, DavResponseException, EventException, VisitException,
			MimeDirException, SyncException
		{
			if (!(entity instanceof EventSyncEntity))
			{
				throw new IOException("incompatible syncClass");
			}
			String uid = null;
			if (calendar != null)
			{
				for (MimeDirComponent event : calendar.getComponents(VEvent.class))
				{
					MimeDirEntity uidEntity = event.getEntity("UID");
					// Only the first VEVENT with a text UID counts; later ones don't replace it.
					uid = uid == null && uidEntity instanceof TextEntity ? ((TextEntity) uidEntity).getText() : uid;
				}
			}
			if (uid == null)
			{
				uid = UUID.randomUUID().toString();
			}
			// The old calendar is dropped entirely: any VTODO or other component in it does not
			// carry over.
			calendar = new VCalendar();
			calendar.setEntity(VEvent.createEntity("", "VERSION", "2.0"));
			calendar.setEntity(VEvent.createEntity("", "PRODID", "-//Dorrinia//Connect//EN"));
			instances.clear();
			try
			{
				for (Object child : ((EventSyncEntity) entity).getChildSet())
				{
					VEventAdapter instance = new VEventAdapter((SyncEntity) child, calendar);
					instance.setUid(uid);
					instances.add(instance);
				}
			}
			catch (InstantiationException e)
			{
				throw new IOException("can't create VEVENT", e);
			}
			dirty = true;
		}


		@Override
		public boolean isSameValue(SyncEntity entity)
		{
			// The cast is reached only after isSameEntity has checked the type; a different ETag
			// means the server copy has changed.
			return isSameEntity(entity) && TextUtils.equals(etag, ((EventSyncEntity) entity).getLabel());
		}


		@Override
		public boolean isSameEntity(SyncEntity entity)
		{
			// Matching is by href alone; TextUtils.equals treats two nulls as equal.
			return entity instanceof EventSyncEntity && TextUtils.equals(href, entity.getKey());
		}


		@Override
		public boolean isUnchanged()
		{
			// Becomes true again once write has cleared dirty and deleted.
			return !dirty && !deleted;
		}


		@Override
		public Set getChildSet()
		{
			// A new set, so callers cannot change instances through it.
			return new HashSet<VEventAdapter>(instances);
		}


		@Override
		public void setSyncData(String data)
		{
		}


		@Override
		public String getLabel()
		{
			return etag;
		}


		@Override
		public void setParameter(String name, String value)
		{
			// The name is taken as the href and the value as the ETag.
			href = name;
			etag = value;
		}


		@Override
		public void setValues(List values)
		{
		}


		@Override
		public boolean readProperty(MimeDirProperty property)
		{
			return false;
		}


		@Override
		public boolean hasFlag(int flag)
		{
			// True when flag uses only bits 1 and 4, e.g. 5 gives true and 2 gives false.
			return (flag & 5) == flag;
		}


		@Override
		public SyncEntity[] getChildren()
		{
			return instances.toArray(new SyncEntity[instances.size()]);
		}


		@Override
		public SyncEntity addChild(SyncEntity child) throws IOException, InstantiationException, DavException, DavResponseException, EventException,
			VisitException, MimeDirException, SyncException
		{
			VEventAdapter instance = new VEventAdapter(child, calendar);
			instances.add(instance);
			// Dirty makes the next write upload the resource with the added VEVENT.
			dirty = true;
			return instance;
		}


		@Override
		public SyncEntity removeChild(SyncEntity child)
		{
			// Each adapter's isSameEntity decides; the first match wins.
			for (VEventAdapter instance : instances)
			{
				if (instance.isSameEntity(child))
				{
					return instance;
				}
			}
			return null;
		}


		@Override
		public void deleteChild(SyncEntity child)
		{
			// Only this resource's own ChildEntity instances are removed, anything else is
			// ignored; the cast holds because instances holds only VEventAdapter objects.
			if (instances.contains(child) && child instanceof ChildEntity)
			{
				((VEventAdapter) child).markRemoved();
				dirty = true;
			}
		}


		@Override
		public String getTitle()
		{
			return href;
		}
	}

	/**
	 * One task (or overridden instance) of a task resource: its VTODO, with the href and ETag of the resource.
	 */
	private final class TodoItem implements SyncClassEntity
	{
		/**
		 * The task resource this item belongs to; its href, ETag and dirty flag are shared by all
		 * its items.
		 */
		private final Resource resource;
		/**
		 * The server's VTODO, or null for a task made by addChild.
		 */
		private final VTodo vtodo;
		private VTodoAdapter todo;
		/**
		 * Set by deleteChild of the source; write deletes the resource once every item of it has
		 * this set.
		 */
		private boolean removed;


		TodoItem(Resource resource, VTodoAdapter todo, VTodo vtodo)
		{
			this.resource = resource;
			this.todo = todo;
			this.vtodo = vtodo;
		}


		@Override
		public String getKey()
		{
			String key = todo.getKey();
			// Example: an adapter key "x@123" with resource href "/t/1.ics" gives "/t/1.ics@123"
			// for an overridden instance and "/t/1.ics" otherwise; before the resource has an href
			// the key is null.
			return resource.href == null || !todo.hasRecurrenceId() ? resource.href : resource.href + key.substring(key.lastIndexOf('@'));
		}


		@Override
		public String getParentId()
		{
			return null;
		}


		@Override
		public boolean isDefaultFlag(int flag)
		{
			return todo.isDefaultFlag(flag);
		}


		@Override
		public String getSyncId()
		{
			return getKey();
		}


		@Override
		public int getSyncState()
		{
			return todo.getSyncState();
		}


		/**
		 * Writes the fields of the local task into the server's VTODO, keeping its other properties.
		 */
		@Override
		public void copyFrom(SyncEntity entity) throws IOException, DavException, DavResponseException, EventException, VisitException,
			MimeDirException, SyncException
		{
			if (vtodo != null)
			{
				// A fresh adapter with state 6 over the server's VTODO, so the local fields go
				// into it and its other properties stay; new tasks keep their own adapter.
				todo = new VTodoAdapter(resource.calendar, vtodo, resource.href, resource.etag, 6);
			}
			todo.copyFrom(entity);
			resource.dirty = true;
		}


		@Override
		public boolean isSameValue(SyncEntity entity)
		{
			// Same key, and the resource ETag equals the other entity's label.
			return isSameEntity(entity) && TextUtils.equals(resource.etag, ((SyncClassEntity) entity).getLabel());
		}


		@Override
		public boolean isSameEntity(SyncEntity entity)
		{
			return entity instanceof SyncClassEntity && TextUtils.equals(getKey(), entity.getKey());
		}


		@Override
		public boolean isUnchanged()
		{
			// Dirty is kept per resource, so a change to one task reports every task of that
			// resource as changed.
			return !resource.dirty;
		}


		@Override
		public String getLabel()
		{
			return resource.etag;
		}


		@Override
		public void setParameter(String name, String value)
		{
		}


		@Override
		public void setValues(List values)
		{
		}


		@Override
		public boolean readProperty(MimeDirProperty property)
		{
			return false;
		}


		@Override
		public boolean hasFlag(int flag)
		{
			return todo.hasFlag(flag);
		}


		@Override
		public SyncEntity[] getChildren() throws EventException, MimeDirValueException, SyncException
		{
			return todo.getChildren();
		}


		@Override
		public SyncEntity addChild(SyncEntity child)
		{
			// Marking the resource dirty makes write upload the change.
			resource.dirty = true;
			return todo.addChild(child);
		}


		@Override
		public SyncEntity removeChild(SyncEntity child)
		{
			return todo.removeChild(child);
		}


		@Override
		public void deleteChild(SyncEntity child)
		{
			resource.dirty = true;
			todo.deleteChild(child);
		}


		@Override
		public String getTitle()
		{
			return getKey();
		}


		@Override
		public String getSource()
		{
			return resource.href;
		}


		@Override
		public boolean hasRecurrenceId()
		{
			return todo.hasRecurrenceId();
		}


		@Override
		public String getTimezone()
		{
			return todo.getTimezone();
		}


		@Override
		public void setUid(String uid) throws MimeDirParseException
		{
			todo.setUid(uid);
		}


		@Override
		public void markPending()
		{
			todo.markPending();
		}
	}
}
