/*
 * Runs the task sync adapter end to end against a local CalDAV server that holds one VTODO
 * collection, with a tasks provider registered in the test. setUp creates the collection, the
 * provider and an account pointing at the server. request writes or deletes items on the server
 * directly, while rows and serverItems snapshot the device tables and the collection's files so
 * that state can be compared across syncs. The tests cover a two-way round trip, pushing pending
 * list changes, keeping a subscribed list, a wrong password and a deleted collection.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.tasks.ProviderTaskStore;
import org.dmfs.xml.DataKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.tasks.TasksProvider;


/**
 * The task sync, run through the task sync service's binder as the sync manager does, between Radicale and the tasks provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CalDavTaskSyncAdapterTest
{
	private final static Uri TASKS = Uri.parse("content://org.dmfs.tasks/tasks");
	private final static Uri LISTS = Uri.parse("content://org.dmfs.tasks/tasklists");
	/**
	 * The caller_is_syncadapter flag makes the query act as the sync adapter; the tests use this
	 * form when they read _deleted and the sync columns.
	 */
	private final static Uri ALL_TASKS = Uri.parse("content://org.dmfs.tasks/tasks?caller_is_syncadapter=true");

	private RadicaleServer radicale;
	private Context context;
	private Account account;
	/**
	 * Directory of the collection on the server's disk: its plain files are the stored items, and
	 * its dot files hold the collection properties.
	 */
	private File collection;


	@Before
	public void setUp() throws Exception
	{
		SyncRunner.dropAdapter(TaskSyncService.class);
		radicale = new RadicaleServer();
		collection = radicale.calendar("alice", "tasks", "Chores", "#FF0000FF", "VTODO");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		account = new Account("alice", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		// The password stored with the account is the serialized credentials secret, not the plain
		// password; a test later swaps it to force an auth failure.
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "secret", null).toString(), null);
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setUserData(account, "HOST", radicale.url("/alice/"));
		accountManager.setUserData(account, "USER", "alice");
		ContentResolver.setIsSyncable(account, "org.dmfs.tasks", 1);
	}


	@After
	public void tearDown() throws Exception
	{
		radicale.stop();
	}


	/**
	 * Runs a sync through the binder of the task sync service, as the sync manager does, and returns its result.
	 */
	private void sync(Bundle extras) throws Exception
	{
		SyncResult result = run(extras);
		// The sync's debug string is the assertion message, so a failing sync shows its stats.
		assertFalse(result.toDebugString(), result.hasError());
	}


	private SyncResult run(Bundle extras) throws Exception
	{
		// Unlike sync, this returns the result unchecked, so a test can inspect an expected
		// failure.
		return SyncRunner.sync(TaskSyncService.class, "org.dmfs.tasks", account, extras);
	}


	/**
	 * Sends a request for a resource of the collection to the server; a body is the content of a VTODO.
	 */
	private void request(String method, String name, String todo) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(radicale.url("/alice/tasks/" + name)).openConnection();
		connection.setRequestMethod(method);
		// The Basic credentials match the account's user and password, so these direct requests
		// act on the collection the sync reads.
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")));
		if (todo != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/calendar; charset=utf-8");
			// The UID is the resource name, for example done.ics gets UID:done.ics, which the
			// round trip later looks for. Every LF becomes CRLF, as iCalendar line endings
			// require.
			connection.getOutputStream().write(("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\nBEGIN:VTODO\nUID:" + name + "\nDTSTAMP:20250101T000000Z\n"
				+ todo + "END:VTODO\nEND:VCALENDAR\n").replace("\n", "\r\n").getBytes("UTF-8"));
		}
		// A status of 300 or more fails the test, so a rejected PUT or DELETE stops it right here.
		assertTrue(connection.getResponseCode() < 300);
		connection.disconnect();
	}


	/**
	 * The columns of the rows of the given provider table by their first column.
	 */
	private Map<String, String> rows(Uri table, String... columns) throws Exception
	{
		// A TreeMap keeps the keys sorted, so toString gives a stable order to compare against,
		// for example {Call=0, Gone=0, Rent=0, Shop=0} for title and _dirty.
		Map<String, String> result = new TreeMap<String, String>();
		Cursor cursor = context.getContentResolver().query(table, columns, null, null, null);
		while (cursor.moveToNext())
		{
			StringBuilder row = new StringBuilder();
			for (int i = 1; i < columns.length; ++i)
			{
				// Columns after the first are joined with a pipe, and a null column appends the
				// text null, as in null|0|2|... for a task without a due date. With one column
				// every value is empty, and a repeated key keeps the last row.
				row.append(cursor.getString(i)).append(i < columns.length - 1 ? "|" : "");
			}
			result.put(cursor.getString(0), row.toString());
		}
		cursor.close();
		return result;
	}


	private String serverItems() throws Exception
	{
		StringBuilder result = new StringBuilder();
		for (File file : collection.listFiles())
		{
			// Dot files are the collection's metadata, so only stored items count as server
			// content.
			if (!file.getName().startsWith("."))
			{
				result.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			}
		}
		return result.toString();
	}


	@Test
	public void roundTrip() throws Exception
	{
		request("PUT", "rent.ics", "SUMMARY:Rent\nDUE:20250310T090000Z\nPRIORITY:3\n");
		request("PUT", "done.ics", "SUMMARY:Done\nSTATUS:COMPLETED\nCOMPLETED:20250301T100000Z\n");
		request("PUT", "shop.ics", "SUMMARY:Shop\nCATEGORIES:Home,Errands\n");
		request("PUT", "gone.ics", "SUMMARY:Gone\n");

		// first sync: the task list and the tasks with their fields
		sync(new Bundle());
		// #FF0000FF read as RGBA gives ARGB 0xFFFF0000, which is -65536 as a signed int.
		assertEquals("{Chores=-65536|1}", rows(LISTS, "list_name", "list_color", "sync_enabled").toString());
		Map<String, String> tasks = rows(TASKS, "title", "due", "priority", "status", "completed", "_dirty");
		// After the title come due, priority, status, completed and _dirty: the due value is the
		// DUE time in epoch millis, and an open task has status 0 and no completed time.
		assertEquals("1741597200000|3|0|null|0", tasks.get("Rent"));
		// A COMPLETED VTODO maps to status 2 with its completion millis, and a task without a due
		// date reads as null.
		assertEquals("null|0|2|1740823200000|0", tasks.get("Done"));
		assertEquals(4, tasks.size());

		// second sync without changes: nothing is written on either side
		String server = serverItems();
		// Snapshot of ids, sync versions and sync ids: if the second sync rewrote any row, one of
		// these would differ.
		Map<String, String> before = rows(TASKS, "_id", "title", "sync_version", "_sync_id", "_dirty");
		sync(new Bundle());
		assertEquals(server, serverItems());
		assertEquals(before, rows(TASKS, "_id", "title", "sync_version", "_sync_id", "_dirty"));

		// device: one task added, one completed, one deleted, nothing changed on the server
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", 2);
		// Status 2 completes Shop locally, and the server copy must then gain STATUS:COMPLETED
		// while keeping the CATEGORIES the device never edited.
		resolver.update(TASKS, values, "title='Shop'", null);
		resolver.delete(TASKS, "title='Done'", null);
		values = new ContentValues();
		// The new task goes into the only list, whose id is the sole key of rows(LISTS, "_id").
		values.put("list_id", Long.parseLong(rows(LISTS, "_id").keySet().iterator().next()));
		values.put("title", "Call");
		resolver.insert(TASKS, values);
		sync(new Bundle());
		server = serverItems();
		assertTrue(server, server.contains("SUMMARY:Call"));
		assertTrue(server, server.contains("SUMMARY:Shop\r\n") && server.contains("STATUS:COMPLETED") && server.contains("CATEGORIES:Home,Errands"));
		// UIDs equal resource names, so the absence of UID:done.ics means the device deletion
		// removed the item on the server.
		assertFalse(server, server.contains("UID:done.ics"));
		// Every remaining task is clean after the upload, and the deleted Done task no longer has
		// a row.
		assertEquals("{Call=0, Gone=0, Rent=0, Shop=0}", rows(ALL_TASKS, "title", "_dirty").toString());

		// server: one changed, one deleted
		request("PUT", "rent.ics", "SUMMARY:Rent twice\nPRIORITY:3\n");
		request("DELETE", "gone.ics", null);
		sync(new Bundle());
		// Gone's row vanishes instead of being flagged _deleted, and the edited Rent row takes the
		// server's new summary.
		assertEquals("{Call=0|0, Rent twice=0|0, Shop=0|0}", rows(ALL_TASKS, "title", "_dirty", "_deleted").toString());
		// the due date removed on the server is gone on the device too
		assertEquals("null|3", rows(TASKS, "title", "due", "priority").get("Rent twice"));
		assertEquals("{Chores=0}", rows(LISTS, "list_name", "_dirty").toString());

		// the uploaded tasks carry the server's href and ETag: another sync changes nothing
		before = rows(ALL_TASKS, "_id", "title", "sync_version", "_sync_id", "_dirty");
		server = serverItems();
		sync(new Bundle());
		assertEquals(before, rows(ALL_TASKS, "_id", "title", "sync_version", "_sync_id", "_dirty"));
		assertEquals(server, serverItems());
	}


	@Test
	public void listChangesArePatched() throws Exception
	{
		sync(new Bundle());
		// The pending operations mirror the local edit as WebDAV property changes; they are
		// serialized into sync8 and sent when the SYNC_PENDING_OPERATIONS extra asks for it.
		PendingOperations pending = new PendingOperations();
		pending.putOperation(WebDavProperties.DISPLAYNAME, "Home");
		pending.putOperation(ColorProperties.COLOR, 0xff00ff00);
		ContentValues values = new ContentValues();
		values.put("list_name", "Home");
		values.put("list_color", 0xff00ff00);
		values.put("sync8", pending.toBytes(DataKey.DEFAULT, false));
		// A null selection updates every list, which here is just the one created by the first
		// sync.
		context.getContentResolver().update(LISTS, values, null, null);

		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", true);
		sync(extras);
		String props = new String(Files.readAllBytes(new File(collection, ".Radicale.props").toPath()), "UTF-8");
		// 0xff00ff00 is opaque green in ARGB, which the server stores as #00FF00; sync8 reading
		// null afterwards shows that the sent operations were cleared.
		assertTrue(props, props.contains("\"Home\"") && props.contains("#00FF00"));
		assertEquals("{Home=null}", rows(LISTS, "list_name", "sync8").toString());
	}


	@Test
	public void subscriptionKeepsItsList() throws Exception
	{
		// the server lists a subscription that has a task list on the device: a collection sync keeps the list and lets the push service go
		SyncAdapterTest.Front front = new SyncAdapterTest.Front(radicale);
		// The feed collection sits beside the tasks collection, and its props make it a calendar
		// whose CS:source points at the front's /feed.ics.
		File feed = new File(collection.getParentFile(), "feed");
		feed.mkdirs();
		String source = "http://" + front.getAuthority() + "/feed.ics";
		RadicaleServer.write(new File(feed, ".Radicale.props"), "{\"tag\": \"VCALENDAR\", \"CS:source\": \"" + source + "\"}");
		// HOST now points at the front, so listings pass through its rewrite, which marks the feed
		// collection as subscribed.
		AccountManager.get(context).setUserData(account, "HOST", "http://" + front.getAuthority() + "/alice/");
		ProviderTaskStore store = new ProviderTaskStore(context, account.name, account.type, "org.dmfs.tasks");
		store.insertList("Feed", "webcal" + source.substring(4), 0xff0000ff, true);
		store.flushBatches();
		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		try
		{
			sync(extras);
			assertEquals("{Chores=1, Feed=1}", rows(LISTS, "list_name", "sync_enabled").toString());
			assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		}
		finally
		{
			front.stop();
		}
	}


	@Test
	public void wrongPasswordAndMissingCollection() throws Exception
	{
		sync(new Bundle());

		// a wrong password ends the sync with an auth error
		AccountManager accountManager = AccountManager.get(context);
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "wrong", null).toString());
		// run is used here instead of sync because an error is expected.
		SyncResult result = run(new Bundle());
		assertTrue(result.toDebugString(), result.stats.numAuthExceptions > 0);

		// a collection that is gone disables its list
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "secret", null).toString());
		// An empty name addresses the collection itself, so this DELETE removes the whole
		// collection.
		request("DELETE", "", null);
		sync(new Bundle());
		assertEquals("{Chores=0}", rows(LISTS, "list_name", "sync_enabled").toString());
	}
}
