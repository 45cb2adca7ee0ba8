/*
 * Checks CalDavClient against a local CalDAV server started once for the class, with five calendar
 * collections of one user. Each test builds its client through the helper that sets the user's
 * credentials, then checks discovery, collection properties, sync, resource writes, property
 * patches and server errors. Tests that write each use a collection of their own, so their changes
 * don't show up in another test's results. One test runs its own in-process HTTP server instead,
 * to count how often sync repeats a failed request.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dmfs.calendar.CalendarCollection;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.model.PropertyUpdate;
import org.dmfs.dav.reports.Reports;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.xml.DataKey;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;


@RunWith(RobolectricTestRunner.class)
public class CalDavClientTest
{
	/**
	 * Shared by all tests of the class: started in start before the first test and stopped in stop
	 * after the last.
	 */
	private static RadicaleServer radicale;


	@BeforeClass
	public static void start() throws Exception
	{
		radicale = new RadicaleServer();
		// The color is given as RRGGBBAA, so "#FF8000FF" comes back from the client as ARGB
		// 0xffff8000, as the tests expect. The last argument is the only component type the
		// collection accepts.
		radicale.calendar("alice", "work", "Work", "#FF8000FF", "VEVENT");
		radicale.calendar("alice", "todo", "Chores", "#00FF00FF", "VTODO");
		radicale.calendar("alice", "sync", "Sync", "#0000FFFF", "VEVENT");
		radicale.calendar("alice", "items", "Items", "#0000FFFF", "VEVENT");
		radicale.calendar("alice", "meta", "Meta", "#0000FFFF", "VEVENT");
	}


	@AfterClass
	public static void stop() throws Exception
	{
		radicale.stop();
	}


	/**
	 * The path is relative to the server root, so one helper serves both the root and single
	 * collections.
	 */
	private static CalDavClient client(String path)
	{
		CalDavClient client = new CalDavClient(radicale.url(path));
		client.setCredentials("alice", "secret");
		return client;
	}


	/**
	 * Builds a minimal iCalendar object with CRLF line ends and parses it with the project's
	 * MIME-directory parser; the cast holds because the outer component is VCALENDAR.
	 */
	private static VCalendar event(String uid, String summary) throws Exception
	{
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
			+ "\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:20260102T100000Z\r\nDTEND:20260102T110000Z\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		return (VCalendar) MimeDirFactory.parse(new MimeDirParser(new ByteArrayInputStream(ics.getBytes("UTF-8")), "UTF-8", 0), 0);
	}


	/**
	 * Sorting makes the comparisons independent of the order in which the server lists hrefs.
	 */
	private static List<String> list(Iterator<?> hrefs)
	{
		List<String> result = new ArrayList<String>();
		while (hrefs.hasNext())
		{
			result.add(hrefs.next().toString());
		}
		Collections.sort(result);
		return result;
	}


	@Test
	public void isCalDavServer() throws Exception
	{
		assertTrue(client("/").isCalDavServer());
	}


	@Test
	public void listCalendarsFindsTheCollectionsOfTheUser() throws Exception
	{
		// Keyed by display name, so two calendars with the same name would count once; the five
		// names here differ, so all five must be found.
		List<?> calendars = client("/").listCalendars("/alice/");
		Map<String, CalDavCalendarResource> byName = new HashMap<String, CalDavCalendarResource>();
		for (Object calendar : calendars)
		{
			byName.put(((CalDavCalendarResource) calendar).getDisplayName(), (CalDavCalendarResource) calendar);
		}
		assertEquals(5, byName.size());
		CalDavCalendarResource work = byName.get("Work");
		assertEquals(radicale.url("/alice/work/"), work.getUri().toString());
		// "#FF8000FF" read as RRGGBBAA gives alpha FF and RGB FF8000, hence 0xffff8000.
		assertEquals(Integer.valueOf(0xffff8000), work.getColor());
		assertTrue(work.supportsOnlyComponentType(ComponentType.VEVENT));
		assertFalse(work.supportsComponentType(ComponentType.VTODO));
		assertTrue(byName.get("Chores").supportsOnlyComponentType(ComponentType.VTODO));
		assertTrue(work.hasPrivilege(Privilege.write));
		assertEquals(radicale.url("/alice/"), work.getOwner().toString());
	}


	@Test
	public void fetchCalendarResourceReadsTheCollectionState() throws Exception
	{
		CalDavCalendarResource work = (CalDavCalendarResource) client("/alice/work/").fetchCalendarResource();
		assertEquals("Work", work.getDisplayName());
		assertNotNull(work.getCTag());
		// The sync test relies on this report being offered by the server.
		assertTrue(work.supportsReport(Reports.SYNC_COLLECTION));
		assertTrue(work.hasPrivilege(Privilege.write_content));
		assertTrue(work.supportsComponentType(ComponentType.VEVENT));
		assertFalse(work.supportsComponentType(ComponentType.VTODO));
		assertEquals(Integer.valueOf(0xffff8000), work.getColor());
	}


	@Test
	public void syncListsRemoteChanges() throws Exception
	{
		CalDavClient client = client("/alice/sync/");
		CalendarCollection collection = new CalendarCollection(client.fetchCalendarResource());
		// The ETag of the first create is kept to compare with the ETag that sync reports and to
		// use as If-Match for the later update.
		String first = client.createEvent(collection, "a.ics", event("a", "A")).etag;
		client.createEvent(collection, "b.ics", event("b", "B"));

		// An empty token asks for an initial sync, which lists every resource of the collection.
		client.sync("", false, false);
		assertEquals(Arrays.asList(radicale.url("/alice/sync/a.ics"), radicale.url("/alice/sync/b.ics")), list(client.getChangedHrefs()));
		assertEquals(first, client.getEtag(radicale.url("/alice/sync/a.ics")));
		String token = client.getSyncToken();
		assertNotNull(token);

		// One delete and one update since the token, so the next sync must report exactly one
		// change and one removal.
		client.deleteResource("b.ics");
		client.putCalendar("a.ics", first, event("a", "A2"));
		client.sync(token, false, false);
		assertTrue(client.isSyncCollection());
		assertEquals(Arrays.asList(radicale.url("/alice/sync/a.ics")), list(client.getChangedHrefs()));
		assertEquals(Arrays.asList(radicale.url("/alice/sync/b.ics")), list(client.getRemovedHrefs()));
		assertNotEquals(token, client.getSyncToken());

		// a token the server doesn't know (403 valid-sync-token) falls back to a full sync
		client.sync(radicale.url("/sync/unknown"), false, false);
		// After the fallback the changed list holds every resource still present, here only a.ics
		// since b.ics was deleted.
		assertFalse(client.isSyncCollection());
		assertEquals(Arrays.asList(radicale.url("/alice/sync/a.ics")), list(client.getChangedHrefs()));

		// without a token: calendar-query for VEVENTs, and none for VTODOs
		client.sync(null, false, false);
		assertEquals(Arrays.asList(radicale.url("/alice/sync/a.ics")), list(client.getChangedHrefs()));
		client.sync(null, true, false);
		// The collection accepts VEVENT only, so a query for VTODOs finds nothing.
		assertTrue(list(client.getChangedHrefs()).isEmpty());
	}


	@Test
	public void resourcesAreCreatedFetchedUpdatedAndDeleted() throws Exception
	{
		CalDavClient client = client("/alice/items/");
		CalendarCollection collection = new CalendarCollection(client.fetchCalendarResource());
		// The returned href is the name relative to the collection, while fetchCalendar below
		// takes the absolute URL.
		CreateResult created = client.createEvent(collection, "lunch.ics", event("lunch", "Lunch"));
		assertEquals("lunch.ics", created.href);
		assertNotNull(created.etag);
		// If-None-Match: * keeps an existing resource
		assertNull(client.createEvent(collection, "lunch.ics", event("lunch", "Other")).etag);

		String href = radicale.url("/alice/items/lunch.ics");
		VCalendar fetched = client.fetchCalendar(href);
		assertTrue(fetched.toString().contains("SUMMARY:Lunch"));
		assertEquals(created.etag, fetched.getEtag());

		// An update with the current ETag succeeds and yields a new ETag, which then makes
		// created.etag stale.
		String updated = client.putCalendar("lunch.ics", created.etag, event("lunch", "Dinner"));
		assertNotNull(updated);
		assertNotEquals(created.etag, updated);
		// a stale ETag gives 412 and no new ETag
		assertNull(client.putCalendar("lunch.ics", created.etag, event("lunch", "Stale")));

		// One of the two hrefs doesn't exist; the call must not fail on it, and the fetch after it
		// must see the updated version with its new ETag.
		client.multiget(Arrays.asList(href, radicale.url("/alice/items/missing.ics")));
		VCalendar prefetched = client.fetchCalendar(href);
		assertTrue(prefetched.toString().contains("SUMMARY:Dinner"));
		assertEquals(updated, prefetched.getEtag());

		client.deleteResource("lunch.ics");
		// Fetching a deleted resource gives null rather than an exception.
		assertNull(client.fetchCalendar(href));
	}


	@Test
	public void proppatchWritesNameAndColor() throws Exception
	{
		CalDavClient client = client("/alice/meta/");
		final Map<DataKey, Object> updates = new HashMap<DataKey, Object>();
		updates.put(WebDavProperties.DISPLAYNAME, "Renamed");
		// The color is written as an ARGB int and must come back unchanged from the server.
		updates.put(ColorProperties.COLOR, 0xff112233);
		client.proppatch(new PropertyUpdate()
		{
			@Override
			public Collection<DataKey> getRemovals()
			{
				// Null here means there is nothing to remove.
				return null;
			}


			@Override
			public Map<DataKey, Object> getUpdates()
			{
				return updates;
			}
		});
		// Read back from the server, so both properties must really have been stored.
		CalDavCalendarResource meta = (CalDavCalendarResource) client.fetchCalendarResource();
		assertEquals("Renamed", meta.getDisplayName());
		assertEquals(Integer.valueOf(0xff112233), meta.getColor());
	}


	@Test
	public void syncRetriesServerErrors() throws Exception
	{
		// a server that fails three times with 502 before it answers; sync retries up to four times
		final int[] requests = { 0 };
		// Port 0 lets the system choose a free port, read back through getAddress when the client
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Counts every request: the first three get 502, the fourth gets a valid answer.
			if (++requests[0] <= 3)
			{
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(502, -1);
			}
			else
			{
				// A multistatus with only a sync-token, so the sync sees no changes but takes the
				// new token.
				byte[] body = "<multistatus xmlns='DAV:'><sync-token>http://x/sync/1</sync-token></multistatus>".getBytes("UTF-8");
				exchange.sendResponseHeaders(207, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try
		{
			CalDavClient client = new CalDavClient("http://127.0.0.1:" + server.getAddress().getPort() + "/cal/");
			client.sync("", false, false);
			// Three failed attempts plus the successful one make four requests.
			assertEquals(4, requests[0]);
			assertEquals("http://x/sync/1", client.getSyncToken());
		}
		finally
		{
			server.stop(0);
		}
	}


	@Test
	public void errorsOfTheServer() throws Exception
	{
		// Built by hand because the helper would set the right password.
		CalDavClient wrong = new CalDavClient(radicale.url("/alice/work/"));
		wrong.setCredentials("alice", "wrong");
		try
		{
			wrong.fetchCalendarResource();
			fail();
		}
		catch (AuthorizationException e)
		{
			// expected
		}
		try
		{
			client("/alice/nothing/").fetchCalendarResource();
			fail();
		}
		catch (NotFoundException e)
		{
			// expected
		}
		try
		{
			// A missing collection gives NotFoundException for sync too, not only for fetching the
			// collection.
			client("/alice/nothing/").sync("", false, false);
			fail();
		}
		catch (NotFoundException e)
		{
			// expected
		}
	}
}
