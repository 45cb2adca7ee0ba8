/*
 * Keeps the calendar tables in SQLite behind the provider interface: each call maps its URI to a
 * table through the matcher, and an item URI adds its row id to the selection. Writes to
 * reminders, attendees and extended properties also update their parent event's flags, and every
 * delete then removes events and child rows whose parent is gone.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;


/**
 * Stand-in for Android's calendar provider (authority {@code com.android.calendar}), which belongs to the platform's calendar app and which Robolectric
 * doesn't have. It keeps calendars, events, reminders, attendees and extended properties in SQLite with the column names of CalendarContract, offers the
 * {@code instances/when/<begin>/<end>} view (one row per event that overlaps the window) and follows the provider's sync adapter rules: a call with
 * {@code caller_is_syncadapter=true} writes as it is told, while an app's change marks the event dirty and an app's delete of a synced event only flags it
 * as deleted.
 * <p>
 * The start and the tests register it with {@code Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar")}.
 */
public class CalendarProviderStandIn extends ContentProvider
{
	private final static String SYNC_COLUMNS = "cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT, cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT";

	private final static String CALENDAR_VIEW_COLUMNS = "account_name, account_type, calendar_displayName, calendar_color, calendar_access_level, visible, sync_events, calendar_timezone, ownerAccount, maxReminders, allowedReminders, canOrganizerRespond, canModifyTimeZone, cal_sync1, cal_sync2, cal_sync3, cal_sync4, cal_sync5, cal_sync6, cal_sync7, cal_sync8, cal_sync9, cal_sync10";

	private final static String EVENT_COLUMNS = "calendar_id, title, eventLocation, description, eventColor, eventColor_index, eventStatus, selfAttendeeStatus, dtstart, dtend, eventTimezone, eventEndTimezone, duration, allDay, accessLevel, availability, hasAlarm, hasExtendedProperties, rrule, rdate, exrule, exdate, original_id, original_sync_id, originalInstanceTime, originalAllDay, lastDate, hasAttendeeData, guestsCanModify, guestsCanInviteOthers, guestsCanSeeGuests, organizer, isOrganizer, customAppPackage, customAppUri, uid2445, _sync_id, dirty, deleted, mutators, lastSynced";

	private final static String SYNC_DATA = "sync_data1, sync_data2, sync_data3, sync_data4, sync_data5, sync_data6, sync_data7, sync_data8, sync_data9, sync_data10";

	private final static int CALENDARS = 1;
	private final static int EVENTS = 2;
	private final static int INSTANCES = 3;
	private final static int REMINDERS = 4;
	private final static int ATTENDEES = 5;
	private final static int EXTENDED_PROPERTIES = 6;
	private final static int BY_ID = 100;

	private final static String[] TABLES = { null, "Calendars", "Events", null, "Reminders", "Attendees", "ExtendedProperties" };

	private final static UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		String[] paths = { null, "calendars", "events", null, "reminders", "attendees", "extendedproperties" };
		for (int i = 1; i < paths.length; ++i)
		{
			if (paths[i] != null)
			{
				URIS.addURI("com.android.calendar", paths[i], i);
				URIS.addURI("com.android.calendar", paths[i] + "/#", i + BY_ID);
			}
		}
		URIS.addURI("com.android.calendar", "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper mHelper;


	@Override
	public boolean onCreate()
	{
		// A null name gives an in-memory database, so all rows are lost with the provider
		// instance, while the real calendar provider keeps them on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, "
					+ "deleted INTEGER DEFAULT 0, mutators TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT, "
					+ "calendar_access_level INTEGER DEFAULT 700, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 0, calendar_location TEXT, "
					+ "calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER DEFAULT 1, canModifyTimeZone INTEGER DEFAULT 1, "
					+ "canPartiallyUpdate INTEGER DEFAULT 0, maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1', allowedAvailability TEXT, "
					+ "allowedAttendeeTypes TEXT, " + SYNC_COLUMNS + ")");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, eventLocation TEXT, description TEXT, "
					+ "eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER, selfAttendeeStatus INTEGER DEFAULT 0, dtstart INTEGER, dtend INTEGER, "
					+ "eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, "
					+ "availability INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, "
					+ "exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, "
					+ "hasAttendeeData INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1, "
					+ "guestsCanSeeGuests INTEGER DEFAULT 1, organizer TEXT, isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT, "
					+ "_sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, mutators TEXT, lastSynced INTEGER DEFAULT 0, sync_data1 TEXT, "
					+ "sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, "
					+ "sync_data10 TEXT)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER, method INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT, attendeeEmail TEXT, "
					+ "attendeeStatus INTEGER, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
				db.execSQL("CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, name TEXT, value TEXT)");
				// the events as apps see them: with the columns of their calendar
				db.execSQL("CREATE VIEW view_events AS SELECT Events._id AS _id, " + EVENT_COLUMNS.replace("_sync_id, dirty, deleted, mutators", "Events._sync_id AS _sync_id, Events.dirty AS dirty, Events.deleted AS deleted, Events.mutators AS mutators") + ", "
					+ SYNC_DATA + ", " + CALENDAR_VIEW_COLUMNS + " FROM Events JOIN Calendars ON (Events.calendar_id = Calendars._id)");
			}


			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int match = match(uri);
		String table = match % BY_ID == EVENTS ? "view_events" : TABLES[match % BY_ID];
		if (match == INSTANCES)
		{
			// every event that overlaps the window, a recurring one whenever it starts before the window ends; the view has no sync_data columns
			table = "(SELECT _id, _id AS event_id, dtstart AS begin, coalesce(dtend, dtstart) AS end, " + EVENT_COLUMNS + ", " + CALENDAR_VIEW_COLUMNS
				+ " FROM view_events WHERE deleted = 0 AND dtstart <= " + Long.parseLong(uri.getPathSegments().get(3)) + " AND (rrule IS NOT NULL OR rdate IS NOT NULL OR coalesce(dtend, dtstart) >= "
				+ Long.parseLong(uri.getPathSegments().get(2)) + "))";
		}
		Cursor result = mHelper.getReadableDatabase().query(table, projection, withId(uri, match, selection), selectionArgs, null, null, sortOrder);
		result.setNotificationUri(getContext().getContentResolver(), uri);
		return result;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		if (match == EVENTS && !isSyncAdapter(uri))
		{
			row.put("dirty", 1);
		}
		long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[match], null, row);
		if (match >= REMINDERS)
		{
			changedChild(uri, match, row.getAsLong("event_id"));
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int match = match(uri);
		ContentValues row = new ContentValues(values);
		if (match % BY_ID == EVENTS && !isSyncAdapter(uri))
		{
			row.put("dirty", 1);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = withId(uri, match, selection);
		if (match % BY_ID >= REMINDERS)
		{
			markParents(uri, db, match, where, selectionArgs);
		}
		int count = db.update(TABLES[match % BY_ID], row, where, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = withId(uri, match, selection);
		String table = TABLES[match % BY_ID];
		int count;
		if (match % BY_ID == EVENTS && !isSyncAdapter(uri))
		{
			// an app's delete only flags a synced event, so that the sync adapter can delete it on the server
			ContentValues deleted = new ContentValues();
			deleted.put("deleted", 1);
			deleted.put("dirty", 1);
			count = db.update(table, deleted, "_sync_id IS NOT NULL AND (" + (where == null ? "1" : where) + ")", selectionArgs);
			count += db.delete(table, "_sync_id IS NULL AND (" + (where == null ? "1" : where) + ")", selectionArgs);
		}
		else
		{
			if (match % BY_ID >= REMINDERS)
			{
				markParents(uri, db, match, where, selectionArgs);
			}
			count = db.delete(table, where, selectionArgs);
		}
		// nothing refers to rows that are gone
		db.execSQL("DELETE FROM Events WHERE calendar_id NOT IN (SELECT _id FROM Calendars)");
		for (int child = REMINDERS; child <= EXTENDED_PROPERTIES; ++child)
		{
			db.execSQL("DELETE FROM " + TABLES[child] + " WHERE event_id NOT IN (SELECT _id FROM Events)");
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	private int match(Uri uri)
	{
		int match = URIS.match(uri);
		if (match < 0)
		{
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return match;
	}


	private static boolean isSyncAdapter(Uri uri)
	{
		return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
	}


	private static String withId(Uri uri, int match, String selection)
	{
		if (match < BY_ID)
		{
			return selection;
		}
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}


	/**
	 * A change of a reminder, attendee or extended property by an app marks its event dirty, and a reminder sets the event's alarm flag.
	 */
	private void changedChild(Uri uri, int match, Long eventId)
	{
		ContentValues event = new ContentValues();
		if (match == REMINDERS)
		{
			event.put("hasAlarm", 1);
		}
		if (!isSyncAdapter(uri))
		{
			event.put("dirty", 1);
		}
		if (event.size() > 0 && eventId != null)
		{
			mHelper.getWritableDatabase().update("Events", event, "_id = ?", new String[] { eventId.toString() });
		}
	}


	private void markParents(Uri uri, SQLiteDatabase db, int match, String where, String[] selectionArgs)
	{
		if (isSyncAdapter(uri))
		{
			return;
		}
		Cursor parents = db.query(TABLES[match % BY_ID], new String[] { "event_id" }, where, selectionArgs, null, null, null);
		try
		{
			while (parents.moveToNext())
			{
				changedChild(uri, match % BY_ID == REMINDERS ? 0 : match % BY_ID, parents.getLong(0));
			}
		}
		finally
		{
			parents.close();
		}
	}
}
