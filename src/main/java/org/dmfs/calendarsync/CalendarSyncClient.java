/*
 * Reads and writes the device calendar provider's calendars, events, reminders, attendees and
 * extended properties for one account, serving as the event store of a sync adapter. Reads go
 * straight through ContentResolver queries and hand each row to a reader or listener callback.
 * Writes are gathered as ContentProviderOperations in numbered batches that reach the provider
 * only when flushBatches runs. Shared state is the batch map and its counter, the cached set of
 * locally changed UIDs, the dirty flag, the selected calendar id and an optional time range, and
 * clear resets the cache and flag between calendars. SDK level checks choose which columns are
 * queried.
 */
package org.dmfs.calendarsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import external.android.provider.Attendees;
import external.android.provider.Events;
import external.android.provider.ExtendedProperties;
import external.android.provider.Instances;
import external.android.provider.Reminders;
import external.android.provider.SyncColumns;
import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.contacts.ContactBatch;
import org.dmfs.xml.DataKey;
import org.dmfs.logging.Logger;

/**
 * The event projections share the same leading column order. The SDK 14+ projection appends
 * sync_data2, and the mutators projection appends mutators after that, so code that reads by name
 * works with any of them.
 */
public final class CalendarSyncClient implements EventStore
{

	/**
	 * The projection for events before SDK 14.
	 */
	private final static String[] EVENT_PROJECTION_BASE =
	{
			Events.UID,
			Events.ACCESS_LEVEL,
			Events.AVAILABILITY,
			"rrule",
			"lastDate",
			"hasAlarm",
			"exrule",
			"rdate",
			Events.GUESTS_CAN_MODIFY,
			"dtstart",
			"title",
			"_id",
			"hasAttendeeData",
			"_sync_id",
			"description",
			Events.ORIGINAL_ID,
			Events.ORIGINAL_SYNC_ID,
			"calendar_id",
			"eventLocation",
			"dtend",
			"allDay",
			"organizer",
			"originalAllDay",
			"deleted",
			"originalInstanceTime",
			Events.DIRTY,
			"duration",
			Events.SYNC_DATA,
			"selfAttendeeStatus",
			"exdate",
			"eventStatus",
			"eventTimezone"
	};

	/**
	 * The projection for events on SDK 14+.
	 */
	private final static String[] EVENT_PROJECTION_ICS =
	{
			Events.UID,
			Events.ACCESS_LEVEL,
			Events.AVAILABILITY,
			"rrule",
			"lastDate",
			"hasAlarm",
			"exrule",
			"rdate",
			Events.GUESTS_CAN_MODIFY,
			"dtstart",
			"title",
			"_id",
			"hasAttendeeData",
			"_sync_id",
			"description",
			Events.ORIGINAL_ID,
			Events.ORIGINAL_SYNC_ID,
			"calendar_id",
			"eventLocation",
			"dtend",
			"allDay",
			"organizer",
			"originalAllDay",
			"deleted",
			"originalInstanceTime",
			Events.DIRTY,
			"duration",
			Events.SYNC_DATA,
			"selfAttendeeStatus",
			"exdate",
			"eventStatus",
			"eventTimezone",
			"sync_data2"
	};

	/**
	 * The projection for events if the mutators column is present.
	 */
	private final static String[] EVENT_PROJECTION_MUTATORS =
	{
			Events.UID,
			Events.ACCESS_LEVEL,
			Events.AVAILABILITY,
			"rrule",
			"lastDate",
			"hasAlarm",
			"exrule",
			"rdate",
			Events.GUESTS_CAN_MODIFY,
			"dtstart",
			"title",
			"_id",
			"hasAttendeeData",
			"_sync_id",
			"description",
			Events.ORIGINAL_ID,
			Events.ORIGINAL_SYNC_ID,
			"calendar_id",
			"eventLocation",
			"dtend",
			"allDay",
			"organizer",
			"originalAllDay",
			"deleted",
			"originalInstanceTime",
			Events.DIRTY,
			"duration",
			Events.SYNC_DATA,
			"selfAttendeeStatus",
			"exdate",
			"eventStatus",
			"eventTimezone",
			"sync_data2",
			"mutators" // only checked for on SDK 18+
	};

	/**
	 * The projection for events on this device.
	 */
	private final static String[] eventProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? EVENT_PROJECTION_ICS : EVENT_PROJECTION_BASE;

	/**
	 * The projection for calendars before SDK 14.
	 */
	private final static String[] CALENDAR_PROJECTION_BASE =
	{
			"_id",
			"_sync_id",
			SyncColumns.DISPLAY_NAME,
			"sync_events",
			SyncColumns.COLOR,
			"name",
			SyncColumns.TIME_ZONE

	};

	/**
	 * The projection for calendars on SDK 14+.
	 */
	private final static String[] CALENDAR_PROJECTION_EXTENDED =
	{
			"_id",
			"_sync_id",
			SyncColumns.DISPLAY_NAME,
			"sync_events",
			SyncColumns.COLOR,
			"name",
			SyncColumns.TIME_ZONE,
			"cal_sync2",
			"cal_sync10",
			SyncColumns.syncVersionColumn
	};

	/**
	 * The projection for calendars
	 */
	private final static String[] calendarProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? CALENDAR_PROJECTION_EXTENDED : CALENDAR_PROJECTION_BASE;

	/**
	 * The reduced projection for events before SDK 14.
	 */
	private final static String[] EVENT_ID_PROJECTION_BASE =
	{
			Events.UID,
			"_id",
			"_sync_id",
			Events.ORIGINAL_SYNC_ID,
			"calendar_id",
			"deleted",
			Events.DIRTY };

	/**
	 * The reduced projection for events on SDK 14+.
	 */
	private final static String[] EVENT_ID_PROJECTION_EXTENDED =
	{
			Events.UID,
			"_id",
			"_sync_id",
			Events.ORIGINAL_SYNC_ID,
			"calendar_id",
			"deleted",
			Events.DIRTY,
			"sync_data2"
	};

	/**
	 * The reduced projection for events on this device.
	 */
	private final static String[] eventIdProjection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? EVENT_ID_PROJECTION_EXTENDED : EVENT_ID_PROJECTION_BASE;

	/**
	 * The projection for the attendee view.
	 */
	private final static String[] ATTENDEE_VIEW_PROJECTION =
	{
			"attendeeEmail", "_id", "attendeeRelationship", "attendeeStatus", "attendeeType", "event_id", "attendeeName" };

	/**
	 * The projection for reminders.
	 */
	private final static String[] REMINDER_PROJECTION =
	{
			"_id", "event_id", "minutes", "method" };

	/**
	 * The projection for custom apps.
	 */
	private final static String[] CUSTOM_APP_PROJECTION =
	{
			"customAppPackage",
			"customAppUri" };

	/**
	 * The sync account whose name and type scope every URI built here and every row this client
	 * inserts.
	 */
	private final Account account;
	private final ContentResolver contentResolver;
	/**
	 * Lazily filled cache of UIDs with local edits or deletions. It is built by the first
	 * hasLocalChanges call and kept until clear drops it.
	 */
	private Set changedUids = null;
	/**
	 * Pending operation batches keyed by batchCounter. Keys only grow, so index order is creation
	 * order.
	 */
	private SparseArrayCompat batches = new SparseArrayCompat();
	/**
	 * Key of the newest batch. It is never reset, so a key cannot be reused after flushBatches
	 * clears the map.
	 */
	private int batchCounter = 0;
	private final Context context;
	private final Uri calendarsUri;
	private final Uri eventsUri;
	private final Uri remindersUri;
	private final Uri attendeesUri;

	/**
	 * Calendar that new EventEditors are bound to. It stays 0 until setCalendarId is called.
	 */
	private long calendarId;
	/**
	 * Set once any flushed batch reports a change, and kept until resetDirty or clear.
	 */
	private boolean dirty = false;
	private final boolean hasMutatorsColumn;

	/**
	 * Optional window for readEvents. Instances are only queried when both ends are set.
	 */
	private Time rangeStart;
	private Time rangeEnd;


	public CalendarSyncClient(Context context, Account account)
	{
		this.context = context;
		this.account = account;
		contentResolver = context.getContentResolver();
		// Each URI carries the account name and type and the caller_is_syncadapter flag. All reads
		// and writes through these URIs therefore target this account with sync adapter rights.
		calendarsUri = SyncColumns.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, account.name).appendQueryParameter(SyncColumns.ACCOUNT_TYPE, account.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		eventsUri = Events.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, account.name).appendQueryParameter(SyncColumns.ACCOUNT_TYPE, account.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		remindersUri = Reminders.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, account.name).appendQueryParameter(SyncColumns.ACCOUNT_TYPE, account.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		attendeesUri = Attendees.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, account.name).appendQueryParameter(SyncColumns.ACCOUNT_TYPE, account.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		// The column check runs once per instance, and the result picks the event projection for
		// readByName and loadById.
		hasMutatorsColumn = checkMutatorsColumn();
	}


	/**
	 * Adds the events of one calendar that are marked deleted or have neither a sync id nor a UID
	 * to the two output sets. Rows without a UID add their local _id to pDeletedIds, and all
	 * others add their UID to pDeletedSyncIds. Sets are only added to, never cleared, so results
	 * merge with what readEvents already collected.
	 */
	private void collectDeletedEventIds(long pCalendarId, Set pDeletedIds, Set pDeletedSyncIds)
	{
		ArrayList whereParts = new ArrayList();
		ArrayList parameters = new ArrayList();

		// sync the selected calendar only
		whereParts.add("calendar_id=?");
		// The calendar id is bound as a parameter and joined with the second clause by " and ",
		// giving "calendar_id=? and (deleted=1 or ...)".
		parameters.add(Long.toString(pCalendarId));

		// select all events which are deleted or have neither a _sync_id nor a uid
		whereParts.add("(deleted=1 or (_sync_id is null and " + Events.UID + " is null))");

		Cursor query = contentResolver.query(eventsUri, eventIdProjection, TextUtils.join(" and ", whereParts), (String[]) parameters.toArray(new String[parameters.size()]), null);
		if (query != null)
		{
			try
			{
				int idCol = query.getColumnIndex("_id");
				int uidCol = query.getColumnIndex(Events.UID);

				while (query.moveToNext())
				{
					String uid = query.getString(uidCol);
					// An empty string is treated like null here, so such a row can only be
					// identified by its local _id.
					if (TextUtils.isEmpty(uid))
					{
						pDeletedIds.add(query.getLong(idCol));
					}
					else
					{
						pDeletedSyncIds.add(uid);
					}
				}
			}
			finally
			{
				query.close();
			}

		}
	}


	/**
	 * Reports to the listener every event of the calendar whose _id is in pDeletedIds or whose
	 * _sync_id is in pDeletedSyncIds. It then loads, by UID, each entry of pDeletedSyncIds that no
	 * reported row matched. pCheckList records reported _ids so a row is passed on at most once.
	 */
	private void reportEvents(long pCalendarId, Set pCheckList, Set pDeletedIds, Set pDeletedSyncIds, CursorListener pEventList)
	{
		Cursor query = contentResolver.query(eventsUri, eventIdProjection, "calendar_id=" + pCalendarId, null, null);
		if (query != null)
		{
			// this set contains the sync ids of all events which have been passed to the listener
			HashSet ids = new HashSet();
			try
			{
				int idCol = query.getColumnIndex("_id");
				int uidCol = query.getColumnIndex("_sync_id");

				while (query.moveToNext())
				{
					Long eId = query.getLong(idCol);
					String uid = query.getString(uidCol);
					// A row matches either by local id or by sync id. Rows already in the check
					// list are skipped even if they match again.
					if (!pCheckList.contains(eId) && (pDeletedIds.contains(eId) || pDeletedSyncIds.contains(uid)))
					{
						pEventList.onRowChanged(query);
						pCheckList.add(eId);
						if (!TextUtils.isEmpty(uid))
						{
							ids.add(uid);
						}
					}
				}

				// load the remaining events (e.g. exceptions) by their uid
				Set missingEvents = new HashSet(pDeletedSyncIds);
				// Example: if pDeletedSyncIds is {a, b} and only a row with _sync_id a was
				// reported, then missingEvents becomes {b}, and b is looked up by its UID below.
				missingEvents.removeAll(ids);
				for (String missingId : (Set<String>) missingEvents)
				{
					if (!TextUtils.isEmpty(missingId))
					{
						Logger.info("org.dmfs.calendar.CalendarManager", "loading exception for " + missingId + " in calendar " + pCalendarId);
						// findEventByName reports only the first matching row of this calendar and
						// does not add it to pCheckList.
						findEventByName(pCalendarId, missingId, pEventList);
					}
				}
			}
			finally
			{
				query.close();
			}
		}
	}


	/**
	 * Detects the mutators column on SDK 18+ by querying it with a selection that matches no row.
	 * The provider rejects unknown columns with an exception, which is caught and turned into
	 * false. A null cursor also gives false, and any lower SDK gives false without a query.
	 */
	private boolean checkMutatorsColumn()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Cursor cursor = null;
			try
			{
				// _id=0 keeps the probe cheap. Only whether the column is accepted matters, not
				// the rows.
				cursor = contentResolver.query(eventsUri, new String[] { "mutators" }, "_id=0", null, null);
				if (cursor == null)
				{
					return false;
				}
				cursor.moveToFirst();
				Logger.debug("org.dmfs.calendar.CalendarManager", "mutators column seems to be PRESENT");
				return true;
			}
			catch (Exception e)
			{
				Logger.debug("org.dmfs.calendar.CalendarManager", "mutators column seems to be MISSING");
				return false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return false;
	}


	/**
	 * Returns the newest batch while it holds 100 or fewer operations. Otherwise it opens a new
	 * batch under the next counter value, so a batch can reach 101 operations before the next one
	 * starts.
	 */
	private ContactBatch currentBatch()
	{
		if (batches.size() != 0)
		{
			ContactBatch contactBatch = (ContactBatch) batches.valueAt(batches.size() - 1);
			if (contactBatch.size() <= 100)
			{
				return contactBatch;
			}
		}
		batchCounter++;
		ContactBatch contactBatch = new ContactBatch(contentResolver, "com.android.calendar");
		batches.put(batchCounter, contactBatch);
		return contactBatch;

	}


	/**
	 * Adds or replaces one operation and returns its handle. A negative pId appends to the current
	 * batch and encodes the new position. A non-negative pId is decoded back to batch and
	 * position, and the operation at that slot is replaced.
	 */
	final long addBatchOperation(ContentProviderOperation pOperation, long pId)
	{
		long result = pId;
		if (pId < 0)
		{
			// add to current batch, the id holds the batch id in the upper and the position in the lower 32 bits
			ContactBatch contactBatch = currentBatch();
			contactBatch.add(pOperation);
			// Example: with batchCounter 3 and a batch size of 5 after the add, the result is (3
			// << 32) + 4 = 12884901892.
			result = ((long) batchCounter << 32) + (contactBatch.size() - 1);
		}
		else
		{
			// replace operation
			int batchId = (int) (pId >> 32);
			int position = (int) (pId);
			ContactBatch contactBatch = (ContactBatch) batches.get(batchId);
			if (contactBatch == null)
			{
				// Handles issued before flushBatches cleared the map land here, because batch keys
				// are never reused.
				throw new IllegalStateException("batch id " + batchId + " is no longer valid");
			}
			else
			{
				contactBatch.replace(position, pOperation);
			}
		}
		return result;
	}


	/**
	 * Passes every row with this sync id in the calendar to the listener and returns the _id of
	 * the last one read. It returns null when no row matches or the query returns no cursor.
	 */
	public final Long findEventIdBySyncId(long pCalendarId, String pSyncId, CursorListener pEventList)
	{
		Long found = null;
		Cursor query = contentResolver.query(eventsUri, eventIdProjection, "_sync_id=? AND calendar_id=" + pCalendarId, new String[] { pSyncId }, null);
		if (query != null)
		{
			try
			{
				while (query.moveToNext())
				{
					pEventList.onRowChanged(query);
					int idCol = query.getColumnIndex("_id");
					found = query.getLong(idCol);
				}
			}
			finally
			{
				query.close();
			}
		}
		return found;
	}


	/**
	 * Logs and returns, joined by newlines, the column names of the attendees view. Any exception,
	 * including one from a missing cursor, is swallowed, and only the lines gathered before it are
	 * returned. With no attendee rows the result is empty.
	 */
	public final String dumpAttendeeColumns()
	{
		Logger.info("org.dmfs.calendar.CalendarManager", " ------ logging columns from attendees view, create at least one event on your device to make this work ------");
		ArrayList result = new ArrayList();
		try
		{
			// A null projection asks for all columns, which is what allows the column names to be
			// listed.
			Cursor query = contentResolver.query(attendeesUri, null, null, null, null);
			try
			{

				if (query.moveToFirst())
				{
					for (int i = 0; i < query.getColumnCount(); ++i)
					{
						Logger.info("org.dmfs.calendar.CalendarManager", "Attendee Column " + query.getColumnName(i));
						result.add(query.getColumnName(i));
					}
				}
			}
			finally
			{
				query.close();
			}
		}
		catch (Exception e)
		{
		}
		Logger.info("org.dmfs.calendar.CalendarManager", " ------ done ------");

		return TextUtils.join("\n", result);
	}


	@Override
	public final SyncAlarmOperation getReminderOperation(long pEventId, ContactBatch pBatch)
	{
		// Each call creates a new operation for the given event and caller-owned batch. Nothing is
		// added to this client's batches.
		return new SyncAlarmOperation(account.name, account.type, pEventId, pBatch);

	}


	/**
	 * The insert is not queued here. It is handed with this client to the CalendarBuilder, already
	 * carrying the name and sync id.
	 */
	public final CalendarBuilder newCalendarInsert(String pName, String pSyncId)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(calendarsUri);

		return new CalendarBuilder(this, operation, account).setName(pName).setSyncId(pSyncId);

	}


	/**
	 * Like the other calendar updates below, this only queues an update on the calendar's row URI.
	 * The provider is untouched until flushBatches.
	 */
	public final void clearCalSync10(long pCalendarId)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		operation.withValue("cal_sync10", null);
		currentBatch().add(operation.build());
	}


	public final void setCalendarColor(long pCalendarId, int pColor)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		operation.withValue(SyncColumns.COLOR, pColor);
		currentBatch().add(operation.build());
	}


	public final void setCalendarDisplayName(long pCalendarId, String pName)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		operation.withValue(SyncColumns.DISPLAY_NAME, pName);
		currentBatch().add(operation.build());
	}


	/**
	 * Only queued on SDK 14+, where cal_sync2 exists. On older devices the call does nothing.
	 */
	public final void setCalendarSyncData2(long pCalendarId, ResourceProperties pProperties)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
			operation.withValue("cal_sync2", pProperties.toString());
			currentBatch().add(operation.build());
		}
	}


	@Override
	public final void readReminders(long pId, ReminderReader pReminders)
	{
		// Every reminder row of the event is passed in turn. If the provider returns no cursor,
		// the reader is never called.
		Cursor query = contentResolver.query(remindersUri, REMINDER_PROJECTION, "event_id=?", new String[] { Long.toString(pId) }, null);
		if (query != null)
		{
			try
			{
				while (query.moveToNext())
				{
					pReminders.readReminder(query);
				}
			}
			finally
			{
				query.close();
			}
		}
	}


	@Override
	public final void readAttendees(long pId, AttendeeReader pAttendees)
	{
		// Queries the attendees URI with the fixed view projection, so readers can rely on those
		// seven columns.
		Cursor query = contentResolver.query(attendeesUri, ATTENDEE_VIEW_PROJECTION, "event_id=?", new String[] { Long.toString(pId) }, null);
		if (query != null)
		{
			try
			{
				while (query.moveToNext())
				{
					pAttendees.readAttendee(query);
				}
			}
			finally
			{
				query.close();
			}
		}
	}


	/**
	 * Collects the events of one calendar and reports the relevant ones. First it gathers local
	 * ids and UIDs, from instances inside the range when a range is set, otherwise from all
	 * events. Then it adds deleted and unsynced events and hands the union to reportEvents.
	 */
	public final void readEvents(long pCalendarId, CursorListener pEventList)
	{
		HashSet deletedCheckList = new HashSet(512);
		Set deletedIds = new HashSet(512);
		Set deletedSyncIds = new HashSet(512);

		Cursor query;
		int idCol;
		int uidCol;

		// A range is only used when both ends are set. A half-set range falls back to the full
		// events table.
		if (rangeStart != null && rangeEnd != null)
		{
			Uri.Builder builder = Instances.instancesWhenUri.buildUpon();
			ContentUris.appendId(builder, rangeStart.toMillis(false));
			ContentUris.appendId(builder, rangeEnd.toMillis(false));
			// The instances query returns one row per occurrence, so a recurring event may repeat.
			// The sets below keep each id or UID once.
			query = contentResolver.query(builder.build(), new String[] { "calendar_id", "event_id", Instances.UID }, "calendar_id=" + Long.toString(pCalendarId), null, null);
			if (query == null)
			{
				return;
			}
			idCol = query.getColumnIndex("event_id");
			uidCol = query.getColumnIndex(Instances.UID);

		}
		else
		{
			// This branch uses the plain events URI without the account and sync adapter
			// parameters.
			Uri.Builder builder = Events.CONTENT_URI.buildUpon();

			query = contentResolver.query(builder.build(), new String[] { "calendar_id", "_id", Events.UID }, "calendar_id=" + Long.toString(pCalendarId), null, null);

			if (query == null)
			{
				return;
			}

			idCol = query.getColumnIndex("_id");
			uidCol = query.getColumnIndex(Events.UID);
		}

		try
		{
			while (query.moveToNext())
			{
				String uid = query.getString(uidCol);
				// Rows without a UID can only be matched later by local id, and rows with one by
				// UID.
				if (TextUtils.isEmpty(uid))
				{
					deletedIds.add(query.getLong(idCol));
				}
				else
				{
					deletedSyncIds.add(uid);
				}
			}
		}
		finally
		{
			query.close();
		}

		// Adds rows that are deleted or have neither a sync id nor a UID, which the range query
		// may not have returned.
		collectDeletedEventIds(pCalendarId, deletedIds, deletedSyncIds);
		// The empty check list is created fresh for each call, so duplicates are suppressed only
		// within one readEvents call.
		reportEvents(pCalendarId, deletedCheckList, deletedIds, deletedSyncIds, pEventList);
	}


	@Override
	public final void readExtendedProperties(long pId, ExtendedPropertyReader pProperties)
	{
		// The URI is rebuilt on each call with the same account and sync adapter parameters as the
		// fields built in the constructor.
		Uri extendedPropertyUri = ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(SyncColumns.ACCOUNT_NAME, account.name).appendQueryParameter(SyncColumns.ACCOUNT_TYPE, account.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		// A null projection returns all columns, so the reader decides which ones it uses.
		Cursor query = contentResolver.query(extendedPropertyUri, null, "event_id=" + pId, null, null);
		if (query != null)
		{
			try
			{
				while (query.moveToNext())
				{
					pProperties.readExtendedProperty(query);
				}
			}
			finally
			{
				query.close();
			}
		}
	}


	public final void setCalendarVisible(long pCalendarId, boolean pVisible)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		// A visible calendar gets access level 700 and a hidden one 200, the same two values
		// addCalendarWithOptions writes.
		operation.withValue(SyncColumns.ACCESS_LEVEL, pVisible ? 700 : 200);
		currentBatch().add(operation.build());
	}


	/**
	 * Passing null for either end disables the range in readEvents. The Time objects are stored as
	 * given and read when readEvents runs.
	 */
	public final void setRange(Time pStart, Time pEnd)
	{
		rangeStart = pStart;
		rangeEnd = pEnd;
	}


	public final void addCalendar(String pEventName, String pSyncId, int pColor, boolean pAllowSync)
	{
		addCalendarWithOptions(pEventName, pSyncId, pColor, pAllowSync, false);
	}


	/**
	 * Queues an insert of a calendar owned by this account. pAllowSync sets both sync_events and
	 * visibility to 1 or 0.
	 */
	public final void addCalendarWithOptions(String pEventName, String pSyncId, int pColor, boolean pAllowSync, boolean pForceReadOnly)
	{
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(calendarsUri);
		operation.withValue(SyncColumns.ACCOUNT_TYPE, account.type);
		operation.withValue(SyncColumns.ACCOUNT_NAME, account.name);
		operation.withValue("ownerAccount", account.name);
		operation.withValue("sync_events", pAllowSync ? 1 : 0);
		operation.withValue(SyncColumns.VISIBLE, pAllowSync ? 1 : 0);
		// Access level 200 is used when the sync id has one particular prefix and suffix or when
		// read-only is forced. Every other calendar gets 700.
		operation.withValue(SyncColumns.ACCESS_LEVEL, pSyncId.startsWith("https://caldav.calendar.yahoo.com/") && pSyncId.endsWith("/US%20Holidays/") || pForceReadOnly ? 200 : 700);
		operation.withValue("_sync_id", pSyncId);
		operation.withValue("name", pEventName);
		operation.withValue(SyncColumns.LABEL, pEventName);
		operation.withValue(SyncColumns.COLOR, pColor);
		currentBatch().add(operation.build());
	}


	/**
	 * Reports whether the UID belongs to an event with local edits or deletions. The first call
	 * loads all such UIDs once, and later calls only consult the cached set until clear resets it.
	 */
	@Override
	public final boolean hasLocalChanges(String pUid)
	{
		if (changedUids != null)
		{
			return changedUids.contains(pUid);
		}
		else
		{
			// The set is created before the query, so a null cursor leaves an empty cache, and
			// later calls return false without querying again.
			changedUids = new HashSet();
			Cursor query = contentResolver.query(eventsUri, new String[] { Events.UID }, "(deleted!=0 OR " + Events.DIRTY + "!=0) and " + Events.UID + " is not null", null, null);
			if (query != null)
			{
				try
				{
					while (query.moveToNext())
					{
						changedUids.add(query.getString(0));
					}
				}
				finally
				{
					query.close();
				}

				return changedUids.contains(pUid);
			}
			else
			{
				return false;
			}
		}
	}


	/**
	 * Read an event and process its rows.
	 * 
	 * @param pUid
	 *            The uid of the event to read.
	 * @param pEventList
	 *            A processor to process the event rows.
	 * 
	 * @return <code>true</code> if the query returned a cursor, <code>false</code> otherwise.
	 */
	@Override
	public final boolean readByName(String pUid, CursorListener pEventList)
	{
		// The mutators projection is used when the constructor found that column. Every matching
		// row is passed to onRowLoaded, and true is returned even when no row matched.
		Cursor query = contentResolver.query(eventsUri, hasMutatorsColumn ? EVENT_PROJECTION_MUTATORS : eventProjection, Events.UID + "=?", new String[] { pUid }, null);
		if (query == null)
		{
			return false;
		}
		try
		{
			while (query.moveToNext())
			{
				pEventList.onRowLoaded(query);
			}
			return true;
		}
		finally
		{
			query.close();
		}
	}


	/**
	 * Looks up an event by UID within one calendar. Only the first row is passed to the listener
	 * and its _id returned. The result is null when nothing matches.
	 */
	public final Long findEventByName(long pCalendarId, String pUid, CursorListener pEventList)
	{
		Long found = null;
		Cursor query = contentResolver.query(eventsUri, eventIdProjection, Events.UID + "=? AND calendar_id=" + pCalendarId, new String[] { pUid }, null);
		if (query != null)
		{
			try
			{
				if (query.moveToNext())
				{
					pEventList.onRowChanged(query);
					int idCol = query.getColumnIndex("_id");
					found = query.getLong(idCol);
				}
			}
			finally
			{
				query.close();
			}
		}
		return found;
	}


	@Override
	public final SyncAttendeeOperation getAttendeeOperation(long pEventId, ContactBatch pBatch)
	{
		return new SyncAttendeeOperation(account.name, account.type, pEventId, pBatch);
	}


	@Override
	public final EventEditor getByName(String pName)
	{
		// The editor is bound to the calendar last set with setCalendarId and to the current batch
		// at call time. Its operations run with that batch in flushBatches.
		return new EventEditor(account.name, account.type, pName, calendarId, currentBatch());
	}


	/**
	 * Probes the attendees view with the fixed projection and logs whether at least one row came
	 * back. Nothing is returned.
	 */
	public final void checkAttendeeColumns()
	{
		Logger.info("org.dmfs.calendar.CalendarManager", " ------ checking columns from attendees view, create at least one event on your device to make this work ------");
		Cursor query = contentResolver.query(attendeesUri, ATTENDEE_VIEW_PROJECTION, null, null, null);
		if (query != null)
		{
			try
			{
				if (query.moveToFirst())
				{
					Logger.info("org.dmfs.calendar.CalendarManager", "attendees table is ok");
				}
			}
			finally
			{
				query.close();
			}
			Logger.info("org.dmfs.calendar.CalendarManager", " ------ done ------");
		}
	}


	public final void deleteCalendar(long pCalendarId)
	{
		// Queues a delete of the calendar row. Being issued as sync adapter, the provider applies
		// it directly when flushed.
		ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		currentBatch().add(operation.build());
	}


	public final void renameCalendar(long pLocalId, String pName)
	{
		// Both name and the label column are set, matching how addCalendarWithOptions writes them.
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pLocalId)).build());
		operation.withValue("name", pName);
		operation.withValue(SyncColumns.LABEL, pName);
		currentBatch().add(operation.build());
	}


	/**
	 * Read an event and process its rows.
	 * 
	 * @param pId
	 *            The id of the event to read.
	 * @param pEventList
	 *            A processor to process the event rows.
	 * 
	 * @return <code>true</code> if the query returned a cursor, <code>false</code> otherwise.
	 */
	@Override
	public final boolean loadById(long pId, CursorListener pEventList)
	{
		// Same flow as readByName but matched by local _id, so at most one row is expected.
		Cursor query = contentResolver.query(eventsUri, hasMutatorsColumn ? EVENT_PROJECTION_MUTATORS : eventProjection, "_id=?", new String[] { Long.toString(pId) }, null);
		if (query == null)
		{
			return false;
		}
		try
		{
			while (query.moveToNext())
			{
				pEventList.onRowLoaded(query);
			}
			return true;
		}
		finally
		{
			query.close();
		}
	}


	public final void clearSyncEvents(long pCalendarId)
	{
		// Turns off syncing and visibility together, the same pair addCalendarWithOptions sets
		// from pAllowSync.
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		operation.withValue("sync_events", 0);
		operation.withValue(SyncColumns.VISIBLE, 0);
		currentBatch().add(operation.build());
	}


	/**
	 * Same probe as checkMutatorsColumn, on SDK 17+ for the uid2445 column. It is not cached, so
	 * each call queries again.
	 */
	public final boolean checkUid2445Column()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Cursor cursor = null;
			try
			{
				cursor = contentResolver.query(eventsUri, new String[] { "uid2445" }, "_id=0", null, null);
				if (cursor == null)
				{
					return false;
				}
				cursor.moveToFirst();
				Logger.debug("org.dmfs.calendar.CalendarManager", "uid2445 column seems to be PRESENT");
				return true;
			}
			catch (Exception e)
			{
				Logger.debug("org.dmfs.calendar.CalendarManager", "uid2445 column seems to be MISSING");
				return false;
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return false;
	}


	/**
	 * Check whether custom columns are available (custom app uri and package). Only checked on SDK 16+.
	 */
	public final boolean checkCustomAppColumns()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Cursor cursor = null;
			try
			{
				// The sort order string also carries "limit 1", so the probe asks for at most one
				// row.
				cursor = contentResolver.query(eventsUri, CUSTOM_APP_PROJECTION, null, null, "customAppPackage limit 1");
				if (cursor == null)
				{
					return false;
				}
				else
				{
					// The cursor must expose both columns. An exception thrown by the query falls
					// through to the final false.
					return cursor.getColumnIndex("customAppPackage") >= 0 && cursor.getColumnIndex("customAppUri") >= 0;
				}
			}
			catch (Exception e)
			{
				// do nothing
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return false;
	}


	/**
	 * True when the calendar has at least one dirty or deleted event, with at most one row
	 * requested through the LIMIT in the sort order.
	 */
	public final boolean hasEventsOrDeleted(long pLocalId)
	{
		Cursor query = contentResolver.query(eventsUri, new String[] { "calendar_id", Events.DIRTY, "deleted" },
			"calendar_id=" + pLocalId + " and (" + Events.DIRTY + "!=0 or deleted!=0 )", null, "calendar_id LIMIT 1");
		if (query != null)
		{
			try
			{
				return query.getCount() > 0;
			}
			finally
			{
				query.close();
			}
		}
		else
		{
			// With no cursor the method answers true, so callers treat the calendar as having
			// pending changes.
			return true;
		}

	}


	public final void setCalendarId(long pId)
	{
		// Affects only editors created afterwards by getByName and getById.
		calendarId = pId;
	}


	public final CalendarInfo[] readCalendars() throws IOException
	{
		Cursor query = contentResolver.query(calendarsUri, calendarProjection, SyncColumns.ACCOUNT_NAME + "=? AND " + SyncColumns.ACCOUNT_TYPE + "=?", new String[]
		{
				account.name,
				account.type
		}, null);
		if (query == null)
		{
			// A null cursor yields an empty array, so callers see no calendars rather than null.
			return new CalendarInfo[] {};
		}
		try
		{
			// The array is sized by the cursor count and filled one entry per row in cursor order.
			CalendarInfo[] result = new CalendarInfo[query.getCount()];
			int i = 0;
			while (query.moveToNext())
			{
				// Columns are read by position, so the order of the calendar projections must stay
				// fixed. Index 7 is cal_sync2, index 8 cal_sync10 and 9 the sync token, and they exist only in the SDK 14+
				// projection.
				result[i++] = new CalendarInfo(this, query.getLong(0), query.getString(1), query.getString(2), query.getInt(3) == 1, query.getInt(4),
					query.getString(5), Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? query.getString(7) : null, Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new PendingOperations().parse(DataKey.DEFAULT, query.getBlob(8)) : null,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? query.getString(9) : null);
			}
			return result;
		}
		finally
		{
			query.close();
		}

	}


	@Override
	public final EventEditor getById(long pId)
	{
		// Same as getByName but for an existing event's local id, bound to the current calendarId
		// and batch.
		return new EventEditor(account.name, account.type, pId, calendarId, currentBatch());
	}


	/**
	 * Executes every queued batch in creation order, ORs each batch's result into dirty, then
	 * drops all batches. It returns the accumulated flag, which can still be true from an earlier
	 * flush when nothing was queued.
	 */
	public final boolean flushBatches()
	{
		if (batches.size() > 0)
		{
			for (int i = 0, count = batches.size(); i < count; ++i)
			{
				ContactBatch contactBatch = (ContactBatch) batches.valueAt(i);
				// All batches run even after one reports a change, since |= does not short-circuit
				// the call.
				dirty |= contactBatch.execute();
			}
			// Clearing the map invalidates all handles from addBatchOperation, while batchCounter
			// keeps counting up.
			batches.clear();
		}
		return dirty;
	}


	public final void resetDirty()
	{
		// Only the flag is reset. Queued batches and the UID cache stay.
		dirty = false;
	}


	/**
	 * Stores the sync token (or CTag) of a calendar after a successful sync.
	 */
	public final void setSyncToken(long pCalendarId, String pToken)
	{
		// The token goes into the same column that readCalendars reads as the tenth projection
		// entry on SDK 14+.
		ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(calendarsUri.buildUpon().appendEncodedPath(Long.toString(pCalendarId)).build());
		operation.withValue(SyncColumns.syncVersionColumn, pToken);
		currentBatch().add(operation.build());
	}


	/**
	 * Checks that the calendars table has the columns this client reads; the provider throws if it doesn't.
	 */
	public final void checkCalendarsTable()
	{
		// _id=0 selects no rows, so the query only validates the projection against the calendars
		// table.
		Cursor cursor = contentResolver.query(calendarsUri, calendarProjection, "_id=0", null, null);
		if (cursor != null)
		{
			cursor.close();
		}
	}


	/**
	 * Forgets what was cached for the last calendar, before the next one is synced.
	 */
	public final void clear()
	{
		// Forces the next hasLocalChanges call to requery, and resets the dirty flag like
		// resetDirty. Queued batches are left untouched.
		changedUids = null;
		dirty = false;
	}
}
