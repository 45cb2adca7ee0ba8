package org.dmfs.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.entity.SyncEntity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.tasks.TasksProvider;


/**
 * The device side of a task list's sync (ProviderTaskStore, TaskEntitySource, Task, TaskEditor) on the tasks provider stand-in, called in the order the
 * sync engine calls it. The server's copy of the collection is a second list, whose rows carry the hrefs and ETags.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSyncTest
{
	private final static Uri USER_TASKS = Uri.parse("content://org.dmfs.tasks/tasks");
	private final static Uri SYNC_TASKS = Uri.parse("content://org.dmfs.tasks/tasks?caller_is_syncadapter=true");
	private final static Uri USER_LISTS = Uri.parse("content://org.dmfs.tasks/tasklists");
	private final static MimeDirProperty COMMIT = new MimeDirProperty();

	private ContentResolver resolver;
	private ProviderTaskStore store;
	private ProviderTaskStore serverStore;
	private long listId;
	private long serverId;


	@Before
	public void setUp() throws Exception
	{
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		store = new ProviderTaskStore(RuntimeEnvironment.getApplication(), "user", "com.dorrinia.connect.sync.account", "org.dmfs.tasks");
		serverStore = new ProviderTaskStore(RuntimeEnvironment.getApplication(), "user", "com.dorrinia.connect.sync.account", "org.dmfs.tasks");
		store.insertList("Tasks", "caldav://127.0.0.1/user/tasks/", 0xff00ff00, true);
		store.insertList("Server", "caldav://127.0.0.1/server/", 0xff0000ff, true);
		store.flushBatches();
		listId = store.getLists()[0].id;
		serverId = store.getLists()[1].id;
	}


	private void server(String href, String title, String column, long value)
	{
		ContentValues values = new ContentValues();
		values.put("list_id", serverId);
		values.put("_sync_id", href);
		values.put("sync_version", "e1");
		values.put("title", title);
		values.put(column, value);
		resolver.insert(SYNC_TASKS, values);
	}


	/**
	 * The tasks of a list by href, "new" for one without.
	 */
	private Map<String, Task> tasks(TaskEntitySource source)
	{
		Map<String, Task> tasks = new HashMap<String, Task>();
		for (SyncEntity task : source.getChildren())
		{
			tasks.put(task.getKey() == null ? "new" : task.getKey(), (Task) task);
		}
		return tasks;
	}


	private Map<String, String> row(long list, String href)
	{
		Cursor cursor = resolver.query(SYNC_TASKS, null, "list_id=? and " + (href == null ? "_sync_id is null" : "_sync_id=?"),
			href == null ? new String[] { Long.toString(list) } : new String[] { Long.toString(list), href }, null);
		try
		{
			if (!cursor.moveToFirst())
			{
				return null;
			}
			Map<String, String> row = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); ++i)
			{
				row.put(cursor.getColumnName(i), cursor.getString(i));
			}
			return row;
		}
		finally
		{
			cursor.close();
		}
	}


	@Test
	public void tasksGoBothWays() throws Exception
	{
		server("/t/due.ics", "Due", "due", 1709744400000L);
		server("/t/done.ics", "Done", "completed", 1709809200000L);
		server("/t/pinned.ics", "Pinned", "pinned", 1);
		ContentValues values = new ContentValues();
		values.put("priority", 3);
		resolver.update(SYNC_TASKS, values, "title='Due'", null);
		values.put("status", 2);
		resolver.update(SYNC_TASKS, values, "title='Done'", null);
		Map<String, Task> remote = tasks(new TaskEntitySource(serverStore, serverId));

		// first sync: the server's tasks are created on the device with their fields
		TaskEntitySource source = new TaskEntitySource(store, listId);
		for (Task task : remote.values())
		{
			assertNull(source.removeChild(task));
			source.addChild(task);
		}
		source.readProperty(COMMIT);
		Map<String, String> due = row(listId, "/t/due.ics");
		assertEquals("Due", due.get("title"));
		assertEquals("1709744400000", due.get("due"));
		assertEquals("3", due.get("priority"));
		assertEquals("e1", due.get("sync_version"));
		assertEquals("0", due.get("_dirty"));
		assertEquals("2", row(listId, "/t/done.ics").get("status"));
		assertEquals("1709809200000", row(listId, "/t/done.ics").get("completed"));
		assertEquals("1", row(listId, "/t/pinned.ics").get("pinned"));

		// second sync: each device task is read whole (all the columns Task reads), in sync and of the server's version
		source = new TaskEntitySource(store, listId);
		assertEquals(3, source.getChildren().length);
		for (Task task : remote.values())
		{
			Task local = (Task) source.removeChild(task);
			assertEquals(1, local.getSyncState());
			assertEquals(task.getLabel(), local.getLabel());
		}

		// device: one task completed, one deleted, one added
		values = new ContentValues();
		values.put("status", 2);
		resolver.update(ContentUris.withAppendedId(USER_TASKS, Long.parseLong(due.get("_id"))), values, null, null);
		resolver.delete(USER_TASKS, "list_id=? and title='Pinned'", new String[] { Long.toString(listId) });
		values.put("list_id", listId);
		values.put("title", "Added");
		resolver.insert(USER_TASKS, values);

		source = new TaskEntitySource(store, listId);
		Map<String, Task> local = tasks(source);
		assertEquals(3, local.get("/t/due.ics").getSyncState());
		assertEquals(4, local.get("/t/pinned.ics").getSyncState());
		assertEquals(2, local.get("new").getSyncState());
		// the upload to the server, then the new hrefs and ETags handed back and the deletion made final
		TaskEntitySource serverSource = new TaskEntitySource(serverStore, serverId);
		serverSource.removeChild(local.get("/t/due.ics")).copyFrom(local.get("/t/due.ics"));
		serverSource.deleteChild(serverSource.removeChild(local.get("/t/pinned.ics")));
		serverSource.addChild(local.get("new"));
		serverSource.readProperty(COMMIT);
		local.get("/t/due.ics").setParameter("/t/due.ics", "e2");
		local.get("new").setParameter("/t/added.ics", "e1");
		source.deleteChild(local.get("/t/pinned.ics"));
		source.readProperty(COMMIT);
		assertEquals("2", row(serverId, "/t/due.ics").get("status"));
		assertNull(row(serverId, "/t/pinned.ics"));
		assertEquals("Added", row(serverId, null).get("title"));
		assertEquals("e2", row(listId, "/t/due.ics").get("sync_version"));
		assertEquals("0", row(listId, "/t/due.ics").get("_dirty"));
		assertEquals("0", row(listId, "/t/added.ics").get("_dirty"));
		assertNull(row(listId, "/t/pinned.ics"));

		// server: one task changed (renamed, due date removed), one deleted
		values = new ContentValues();
		values.put("title", "Renamed");
		values.put("sync_version", "e3");
		values.putNull("due");
		resolver.update(SYNC_TASKS, values, "_sync_id='/t/due.ics' and list_id=" + serverId, null);
		remote = tasks(new TaskEntitySource(serverStore, serverId));
		source = new TaskEntitySource(store, listId);
		Task changed = (Task) source.removeChild(remote.get("/t/due.ics"));
		assertFalse(changed.getLabel().equals(remote.get("/t/due.ics").getLabel()));
		changed.copyFrom(remote.get("/t/due.ics"));
		source.deleteChild(source.removeChild(remote.get("/t/done.ics")));
		source.readProperty(COMMIT);
		assertEquals("Renamed", row(listId, "/t/due.ics").get("title"));
		assertEquals("e3", row(listId, "/t/due.ics").get("sync_version"));
		assertEquals("3", row(listId, "/t/due.ics").get("priority"));
		assertNull(row(listId, "/t/due.ics").get("due"));
		assertNull(row(listId, "/t/done.ics"));
		assertEquals(2, new TaskEntitySource(store, listId).getChildren().length);
	}


	@Test
	public void listChangesWaitForTheirUpload() throws Exception
	{
		// the user renames the list; the settings screen stores the PROPPATCH to send
		ContentValues values = new ContentValues();
		values.put("list_name", "Renamed");
		values.put("sync8", "<pending-operations xmlns=\"http://dmfs.org/ns/dav-entity-operations\" xmlns:d=\"DAV:\"><d:displayname>Renamed</d:displayname>"
			.concat("</pending-operations>").getBytes("UTF-8"));
		resolver.update(ContentUris.withAppendedId(USER_LISTS, listId), values, null, null);
		TaskList list = store.getLists()[0];
		assertTrue(list.dirty);
		assertEquals("Renamed", list.name);
		assertEquals(0xff00ff00, list.color);
		assertEquals("caldav://127.0.0.1/user/tasks/", list.url);
		assertEquals(1, list.properties.size());

		// sent and synced
		store.clearSyncData(listId);
		store.markSynced(listId, "token");
		store.disableList(serverId);
		store.flushBatches();
		list = store.getLists()[0];
		assertFalse(list.dirty);
		assertEquals(0, list.properties.size());
		assertEquals("token", list.syncTag);
		assertFalse(store.getLists()[1].syncEnabled);
	}
}
