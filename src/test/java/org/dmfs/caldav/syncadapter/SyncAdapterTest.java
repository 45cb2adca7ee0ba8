/*
 * Runs the calendar sync adapter end to end against a local CalDAV server with one event
 * collection and a calendar provider registered in the test. It checks times, recurrences,
 * reminders and attendees in both directions. Each test adds the account itself with the password
 * it needs, changes server items through request, syncs, and then inspects provider rows with
 * event and count and server files with serverItems. Front, a proxy placed before the server,
 * serves a calendar file and rewrites listings so that the webcal test and the task test see a
 * subscription. Further tests cover auth failures, a deleted collection and cancelled occurrences.
 */
package org.dmfs.caldav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.RadicaleServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.sun.net.httpserver.HttpExchange;

import stubs.signin.StubServer;


/**
 * The calendar sync, run through the sync service's binder as the sync manager does, between Radicale and the calendar provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest
{
	private final static String CAL = "/alice/cal/";
	private final static Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	private RadicaleServer radicale;
	private Context context;
	private Account account;
	private File collection;


	@Before
	public void setUp() throws Exception
	{
		SyncRunner.dropAdapter(CalendarSyncService.class);
		radicale = new RadicaleServer();
		collection = radicale.calendar("alice", "cal", "Work", "#FF0000FF", "VEVENT");
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		// The account is only built here; addAccount registers it, so each test can pick the
		// password.
		account = new Account("alice", context.getString(com.dorrinia.connect.sync.R.string.account_type));
	}


	@After
	public void tearDown() throws Exception
	{
		radicale.stop();
	}


	private void addAccount(String password) throws Exception
	{
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", password, null).toString(), null);
		accountManager.setUserData(account, "authtoken_type", "password:");
		accountManager.setUserData(account, "HOST", radicale.url("/alice/"));
		accountManager.setUserData(account, "USER", "alice");
		accountManager.setUserData(account, "sync_attendees", "true");
		accountManager.setUserData(account, "sync_everything_regular", "true");
	}


	private SyncResult sync() throws Exception
	{
		return SyncRunner.sync(CalendarSyncService.class, "com.android.calendar", account, new Bundle());
	}


	private void put(String name, String ics) throws Exception
	{
		request("PUT", name, ics);
	}


	private int request(String method, String name, String body) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(radicale.url(CAL + name)).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")));
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/calendar; charset=utf-8");
			// Closing the stream before the status is read ends the request body, and every LF
			// becomes CRLF, as iCalendar line endings require.
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.replace("\n", "\r\n").getBytes("UTF-8"));
			}
		}
		// The status is returned unchecked: put ignores it, and the DELETE calls assert 200.
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}


	private static String ics(String body)
	{
		return "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\n" + body + "END:VCALENDAR\n";
	}


	/**
	 * Timed event with an organizer, one accepted attendee, one attendee still pending, and a
	 * display alarm 15 minutes before the start.
	 */
	private final static String TIMED = ics("BEGIN:VEVENT\nUID:timed\nDTSTAMP:20250101T000000Z\nDTSTART:20250310T090000Z\nDTEND:20250310T100000Z\n"
		+ "SUMMARY:Meeting\nORGANIZER:mailto:alice@example.com\nATTENDEE;CN=Bob;PARTSTAT=ACCEPTED:mailto:bob@example.com\n"
		+ "ATTENDEE;CN=Carol;PARTSTAT=NEEDS-ACTION:mailto:carol@example.com\nBEGIN:VALARM\nACTION:DISPLAY\nDESCRIPTION:Meeting\nTRIGGER:-PT15M\n"
		+ "END:VALARM\nEND:VEVENT\n");

	/**
	 * All-day event using DATE values, with an exclusive DTEND one day after DTSTART.
	 */
	private final static String ALLDAY = ics("BEGIN:VEVENT\nUID:allday\nDTSTAMP:20250101T000000Z\nDTSTART;VALUE=DATE:20250312\n"
		+ "DTEND;VALUE=DATE:20250313\nSUMMARY:Holiday\nEND:VEVENT\n");

	/**
	 * Time zone definition for the weekly series, at +01:00 in standard time and +02:00 in
	 * daylight time.
	 */
	private final static String TZ = "BEGIN:VTIMEZONE\nTZID:Europe/Berlin\nBEGIN:STANDARD\nDTSTART:19701025T030000\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\n"
		+ "TZOFFSETFROM:+0200\nTZOFFSETTO:+0100\nEND:STANDARD\nBEGIN:DAYLIGHT\nDTSTART:19700329T020000\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\n"
		+ "TZOFFSETFROM:+0100\nTZOFFSETTO:+0200\nEND:DAYLIGHT\nEND:VTIMEZONE\n";

	/**
	 * A weekly series of six with one occurrence excluded by EXDATE, plus a second VEVENT with the
	 * same UID whose RECURRENCE-ID moves one occurrence two hours later.
	 */
	private final static String WEEKLY = ics(TZ + "BEGIN:VEVENT\nUID:weekly\nDTSTAMP:20250101T000000Z\nDTSTART;TZID=Europe/Berlin:20250303T080000\n"
		+ "DTEND;TZID=Europe/Berlin:20250303T090000\nSUMMARY:Standup\nRRULE:FREQ=WEEKLY;COUNT=6\nEXDATE;TZID=Europe/Berlin:20250317T080000\nEND:VEVENT\n"
		+ "BEGIN:VEVENT\nUID:weekly\nDTSTAMP:20250101T000000Z\nRECURRENCE-ID;TZID=Europe/Berlin:20250324T080000\n"
		+ "DTSTART;TZID=Europe/Berlin:20250324T100000\nDTEND;TZID=Europe/Berlin:20250324T110000\nSUMMARY:Standup moved\nEND:VEVENT\n");


	private static long millis(String iso)
	{
		// Parses an ISO date-time with an offset and an optional bracketed zone id into epoch
		// millis, the unit in which the provider rows store times.
		return ZonedDateTime.parse(iso).toInstant().toEpochMilli();
	}


	/**
	 * The event with the given title: {_id, dtstart, dtend, allDay, rrule, exdate, originalInstanceTime, duration}, <code>null</code> if there is none.
	 */
	private String[] event(String title)
	{
		Cursor cursor = context.getContentResolver().query(EVENTS,
			new String[] { "_id", "dtstart", "dtend", "allDay", "rrule", "exdate", "originalInstanceTime", "duration" }, "title=? and deleted=0",
			new String[] { title }, null);
		try
		{
			// Only the first matching row is read, and the selection already skips rows flagged
			// deleted.
			if (!cursor.moveToFirst())
			{
				return null;
			}
			String[] result = new String[cursor.getColumnCount()];
			for (int i = 0; i < result.length; ++i)
			{
				result[i] = cursor.getString(i);
			}
			return result;
		}
		finally
		{
			cursor.close();
		}
	}


	private int count(String table, String where, String... args) throws Exception
	{
		// A null projection returns all columns; only the row count is used.
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null, where, args, null);
		try
		{
			return cursor.getCount();
		}
		finally
		{
			cursor.close();
		}
	}


	private List<String> serverItems() throws Exception
	{
		List<String> result = new ArrayList<String>();
		for (File file : collection.listFiles())
		{
			// Dot files hold collection metadata, so the list holds only item bodies.
			if (!file.getName().startsWith("."))
			{
				result.add(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
			}
		}
		return result;
	}


	@Test
	public void roundTrip() throws Exception
	{
		put("timed.ics", TIMED);
		put("allday.ics", ALLDAY);
		put("weekly.ics", WEEKLY);
		put("gone.ics", ics("BEGIN:VEVENT\nUID:gone\nDTSTAMP:20250101T000000Z\nDTSTART:20250311T090000Z\nDTEND:20250311T093000Z\nSUMMARY:Call\nEND:VEVENT\n"));
		addAccount("secret");

		// first sync: the calendar is found and all events appear with their times, recurrence, reminders and attendees
		SyncResult result = sync();
		assertFalse(result.toDebugString(), result.hasError());
		String[] timed = event("Meeting");
		assertEquals(Long.toString(millis("2025-03-10T09:00:00Z")), timed[1]);
		assertEquals(Long.toString(millis("2025-03-10T10:00:00Z")), timed[2]);
		// TRIGGER:-PT15M becomes a reminder row with minutes 15.
		assertEquals(1, count("reminders", "event_id=" + timed[0] + " and minutes=15"));
		// attendeeStatus 1 is the provider's accepted status, taken from PARTSTAT=ACCEPTED, while
		// the NEEDS-ACTION attendee is only checked to exist.
		assertEquals(1, count("attendees", "event_id=" + timed[0] + " and attendeeEmail='bob@example.com' and attendeeStatus=1"));
		assertEquals(1, count("attendees", "event_id=" + timed[0] + " and attendeeEmail='carol@example.com'"));
		String[] allDay = event("Holiday");
		assertEquals("1", allDay[3]);
		// All-day rows start at UTC midnight of their date, as the provider expects for allDay 1.
		assertEquals(Long.toString(millis("2025-03-12T00:00:00Z")), allDay[1]);
		String[] weekly = event("Standup");
		// The series start is the Berlin local time converted with its +01:00 offset.
		assertEquals(Long.toString(millis("2025-03-03T08:00:00+01:00[Europe/Berlin]")), weekly[1]);
		assertTrue(weekly[4], weekly[4].contains("FREQ=WEEKLY") && weekly[4].contains("COUNT=6"));
		// The excluded occurrence is stored in UTC, so the Berlin 08:00 local time at +01:00
		// becomes 07:00Z.
		assertEquals("20250317T070000Z", weekly[5]);
		// Recurring rows keep a duration instead of dtend, and the one-hour event gives P3600S.
		assertEquals("P3600S", weekly[7]);
		String[] moved = event("Standup moved");
		// The moved instance's originalInstanceTime is the start of the replaced occurrence, while
		// its dtstart is the new start two hours later.
		assertEquals(Long.toString(millis("2025-03-24T08:00:00+01:00[Europe/Berlin]")), moved[6]);
		assertEquals(Long.toString(millis("2025-03-24T10:00:00+01:00[Europe/Berlin]")), moved[1]);

		// second sync without changes: the sync token is unchanged, nothing is transferred or written
		assertFalse(sync().hasError());
		// The unchanged _id shows that the row survived the second sync instead of being replaced.
		assertEquals(timed[0], event("Meeting")[0]);

		// changes on the device: one new, one edited, one deleted event; on the server: one changed, one deleted event
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", "Meeting, room 2");
		resolver.update(Uri.withAppendedPath(EVENTS, timed[0]), values, null, null);
		resolver.delete(Uri.withAppendedPath(EVENTS, allDay[0]), null, null);
		values = new ContentValues();
		// calendar_id 1 refers to the calendar row that the first sync created.
		values.put("calendar_id", 1);
		values.put("title", "Dentist");
		values.put("dtstart", millis("2025-03-14T15:00:00Z"));
		values.put("dtend", millis("2025-03-14T16:00:00Z"));
		values.put("eventTimezone", "UTC");
		Uri dentist = resolver.insert(EVENTS, values);
		values = new ContentValues();
		values.put("event_id", Long.parseLong(dentist.getLastPathSegment()));
		values.put("minutes", 10);
		// Method 1 is the provider's alert method, and minutes 10 should reach the server as
		// TRIGGER:-PT10M.
		values.put("method", 1);
		resolver.insert(Uri.parse("content://com.android.calendar/reminders"), values);
		put("weekly.ics", WEEKLY.replace("SUMMARY:Standup\n", "SUMMARY:Daily standup\n"));
		assertEquals(200, request("DELETE", "gone.ics", null));
		assertFalse(sync().hasError());
		String server = serverItems().toString();
		assertTrue(server, server.contains("SUMMARY:Dentist") && server.contains("TRIGGER:-PT10M"));
		// iCalendar escapes a comma in text with a backslash, so the edited title appears with a
		// backslash before its comma.
		assertTrue(server, server.contains("SUMMARY:Meeting\\, room 2"));
		assertFalse(server, server.contains("Holiday"));
		assertNotNull(event("Daily standup"));
		assertNull(event("Standup"));
		assertNull(event("Call"));
		// No dirty rows remain, so every local change was uploaded and cleared.
		assertEquals(0, count("events", "dirty=1"));
		// one row per event: Meeting, Dentist, Daily standup and its moved instance
		assertEquals(4, count("events", "deleted=0"));

		// a plain event changed on the server replaces its row
		put("timed.ics", TIMED.replace("SUMMARY:Meeting\n", "SUMMARY:Review\n"));
		assertFalse(sync().hasError());
		assertNull(event("Meeting, room 2"));
		assertNotNull(event("Review"));
		// The count stays at four, so the changed item replaced its row instead of adding one.
		assertEquals(4, count("events", "deleted=0"));
	}


	@Test
	public void wrongPasswordAndMissingCollection() throws Exception
	{
		put("timed.ics", TIMED);
		addAccount("secret");
		assertFalse(sync().hasError());

		// a wrong password ends the sync with an auth error
		AccountManager accountManager = AccountManager.get(context);
		// The stored password is the serialized credentials secret, so a wrong password is set by
		// building one with a different password.
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "wrong", null).toString());
		SyncResult result = sync();
		assertTrue(result.toDebugString(), result.stats.numAuthExceptions > 0);

		// a collection that is gone disables its calendar
		accountManager.setPassword(account, new UserCredentialsSecret(context, "alice", "secret", null).toString());
		// An empty name addresses the collection itself, which deletes it entirely.
		assertEquals(200, request("DELETE", "", null));
		assertFalse(sync().hasError());
		// sync_events 0 and visible 0 together show that the calendar row is kept but switched
		// off.
		assertEquals(1, count("calendars", "sync_events=0 and visible=0"));
	}


	/**
	 * Stands in front of Radicale: serves the calendar file /feed.ics and lists the collection /alice/feed/ as a subscription (CS:subscribed in place of
	 * C:calendar), which Radicale can't.
	 */
	static class Front extends StubServer
	{
		/**
		 * Server to which every request other than the feed is forwarded.
		 */
		private final RadicaleServer radicale;
		/**
		 * Body served as /feed.ics; a test swaps it to change the feed.
		 */
		private String source = TIMED;
		/**
		 * Methods of all requests received, in order, so a test can check that no PUT was sent.
		 */
		private final List<String> methods = new ArrayList<String>();


		Front(RadicaleServer radicale) throws IOException
		{
			super();
			this.radicale = radicale;
		}


		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			methods.add(exchange.getRequestMethod());
			// The feed file is answered locally with CRLF line endings, and everything else is
			// forwarded.
			if ("/feed.ics".equals(exchange.getRequestURI().getPath()))
			{
				answer(exchange, 200, "text/calendar", source.replace("\n", "\r\n"));
				return;
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(radicale.url(exchange.getRequestURI().toString()))).method(
				exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofString(body(exchange)));
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
			{
				// These headers are skipped because HttpClient rejects host, connection,
				// content-length, expect and upgrade as restricted, and dropping accept-encoding
				// asks for an uncompressed reply that the rewrite can match.
				if (!header.getKey().matches("(?i)host|connection|content-length|expect|upgrade|accept-encoding"))
				{
					header.getValue().forEach(value -> request.header(header.getKey(), value));
				}
			}
			// HTTP/1.1 is forced for the forwarded call, and join blocks until the server answers.
			HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
				.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).join();
			// All of the server's headers are copied back before the body is answered.
			response.headers().map().forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
			// (?s) lets .*? cross lines, so the first resourcetype after the feed collection's
			// href has its C:calendar swapped for a CS subscribed element, and $1 keeps the href
			// and everything up to that tag.
			answer(exchange, response.statusCode(), response.headers().firstValue("Content-Type").orElse("text/plain"),
				response.body().replaceFirst("(?s)(/alice/feed/</href>.*?<resourcetype>)<C:calendar />", "$1<subscribed xmlns=\"http://calendarserver.org/ns/\" />"));
		}
	}


	@Test
	public void failedListingIsAnError() throws Exception
	{
		// the calendars can't be listed when the collections are asked for: the sync ends with the error and lets the push service go
		addAccount("wrong");
		Bundle extras = new Bundle();
		extras.putBoolean("org.dmfs.SYNC_COLLECTIONS", true);
		// The runner is called directly because sync() can't pass extras, and SYNC_COLLECTIONS
		// asks for the collection listing.
		SyncResult result = SyncRunner.sync(CalendarSyncService.class, "com.android.calendar", account, extras);
		assertTrue(result.toDebugString(), result.stats.numAuthExceptions > 0);
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}


	@Test
	public void webcalSubscriptionSyncsReadOnly() throws Exception
	{
		// the server lists a subscription of a calendar file: the sync finds it and reads the file
		Front front = new Front(radicale);
		File feed = new File(collection.getParentFile(), "feed");
		feed.mkdirs();
		String source = "http://" + front.getAuthority() + "/feed.ics";
		// The props make the feed a calendar collection named Feed, with a CS:source at the
		// front's /feed.ics.
		RadicaleServer.write(new File(feed, ".Radicale.props"), "{\"tag\": \"VCALENDAR\", \"D:displayname\": \"Feed\", \"CS:source\": \"" + source + "\"}");
		addAccount("secret");
		// HOST points at the front, so its rewrite presents the feed collection as a subscription,
		// and the cal collection stays empty in this test.
		AccountManager.get(context).setUserData(account, "HOST", "http://" + front.getAuthority() + "/alice/");
		try
		{
			assertFalse(sync().hasError());
			// The subscribed calendar's sync id is the source with http replaced by webcal, and
			// access level 200 is the provider's read-only level.
			assertEquals(1, count("calendars", "_sync_id=? and calendar_access_level=200", "webcal" + source.substring(4)));
			String[] timed = event("Meeting");
			assertEquals(Long.toString(millis("2025-03-10T09:00:00Z")), timed[1]);

			// a changed file replaces the event
			front.source = TIMED.replace("SUMMARY:Meeting\n", "SUMMARY:Review\n");
			assertFalse(sync().hasError());
			assertNull(event("Meeting"));
			// One non-deleted event in all means that the new item replaced the old one instead of
			// being added.
			assertEquals(1, count("events", "deleted=0"));

			// a change on the device isn't sent
			ContentValues values = new ContentValues();
			values.put("title", "Review, room 2");
			context.getContentResolver().update(Uri.withAppendedPath(EVENTS, event("Review")[0]), values, null, null);
			assertFalse(sync().hasError());
			// Every request passes through the front, so no recorded PUT means that the local edit
			// stayed on the device.
			assertFalse(front.methods.toString(), front.methods.contains("PUT"));
		}
		finally
		{
			front.stop();
		}
	}


	@Test
	public void cancelledInstanceBecomesExceptionDate() throws Exception
	{
		put("weekly.ics", WEEKLY);
		addAccount("secret");
		assertFalse(sync().hasError());

		// the calendar app deletes one occurrence: it adds a cancelled exception of the synced event
		cancelOccurrence();

		assertFalse(sync().hasError());
		String server = serverItems().toString();
		// The cancelled occurrence reaches the server as its UTC time, 07:00Z for the Berlin 08:00
		// start, while the moved instance and its RECURRENCE-ID stay.
		assertTrue(server, server.contains("20250310T070000Z") && server.contains("SUMMARY:Standup moved") && server.contains("RECURRENCE-ID"));
		// eventStatus 2 is the provider's cancelled status, so a count of zero means no cancelled
		// exception row remains after the sync.
		assertEquals(0, count("events", "eventStatus=2"));
	}


	/**
	 * Inserts a cancelled exception for one occurrence of the synced weekly series, the way the
	 * calendar app deletes a single instance.
	 */
	private void cancelOccurrence() throws Exception
	{
		String[] weekly = event("Standup");
		Cursor master = context.getContentResolver().query(EVENTS, new String[] { "_sync_id" }, "_id=" + weekly[0], null, null);
		assertTrue(master.moveToFirst());
		ContentValues values = new ContentValues();
		values.put("calendar_id", 1);
		values.put("original_id", Long.parseLong(weekly[0]));
		// The exception links to the series both by row id and by the series' _sync_id, which is
		// read from the master row first.
		values.put("original_sync_id", master.getString(0));
		// originalInstanceTime must equal the start of an occurrence of the rule, here the second
		// weekly one at 08:00 Berlin time.
		values.put("originalInstanceTime", millis("2025-03-10T08:00:00+01:00[Europe/Berlin]"));
		values.put("originalAllDay", 0);
		// eventStatus 2 marks the exception as cancelled.
		values.put("eventStatus", 2);
		values.put("dtstart", millis("2025-03-10T08:00:00+01:00[Europe/Berlin]"));
		values.put("dtend", millis("2025-03-10T09:00:00+01:00[Europe/Berlin]"));
		context.getContentResolver().insert(EVENTS, values);
		master.close();
	}


	@Test
	public void serverChangeReplacesCancelledInstanceInSmallSets() throws Exception
	{
		put("weekly.ics", WEEKLY);
		addAccount("secret");
		assertFalse(sync().hasError());

		// both sides change the event and the server wins; a commit after each change writes the replaced rows' deletions, the last one sees them again
		cancelOccurrence();
		put("weekly.ics", WEEKLY.replace("SUMMARY:Standup\n", "SUMMARY:Daily standup\n"));
		Bundle extras = new Bundle();
		// REDUCESYNCSET of 100 can only be passed through the extras, so the runner is called
		// directly here.
		extras.putInt("org.dmfs.syncadapter.REDUCESYNCSET", 100);
		SyncResult result = SyncRunner.sync(CalendarSyncService.class, "com.android.calendar", account, extras);
		assertFalse(result.toDebugString(), result.hasError());
		assertNotNull(event("Daily standup"));
		// Two rows remain, the renamed series and its moved instance, so the cancelled exception
		// is gone because the server's version won.
		assertEquals(2, count("events", "deleted=0"));
	}
}
