/*
 * Mirrors one row of the calendar provider's events table as a sync entity whose fields and
 * sub-items are child entities. A row is built either from a provider cursor, with reminders,
 * attendees and attachments read lazily from the EventStore on first access, or from the other
 * side's entity, in which case it starts in state 6 and owns copies of that entity's children.
 * addChild, deleteChild, copyFrom, setParameter and cancelInstance only change the list and set
 * flags. readProperty later turns those flags into an insert, update or delete through an
 * EventEditor and sets the state back to in sync.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import external.android.provider.Duration;
import external.android.provider.Events;

import org.dmfs.caldav.syncadapter.SyncAdapter;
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
import org.dmfs.visit.entity.types.AlarmEntity;
import org.dmfs.visit.entity.types.AttendeeEntity;
import org.dmfs.visit.entity.types.BooleanFieldEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;
import org.dmfs.visit.entity.types.ListFieldEntity;
import org.dmfs.visit.entity.types.StringFieldEntity;
import org.dmfs.visit.entity.types.TimeFieldEntity;

/**
 * One row of the events table: the master event of a resource or an overridden instance. Its fields, reminders, attendees and attachments are its
 * children, under the keys the VEVENT adapter uses.
 */
public final class EventInstance implements ChildEntity, ReminderReader, AttendeeReader, ExtendedPropertyReader
{
	private final static String LOG_TAG = "org.dmfs.calendarsync.EventInstance";

	/**
	 * find compares these keys with each child's getKey, so a field is read back only when it is
	 * stored under exactly one of these strings; the getters cast the child under each key to its
	 * matching field class.
	 */
	private final static String START = "org.dmfs.sync.entities.calendar.SyncTimeValue:START";
	private final static String END = "org.dmfs.sync.entities.calendar.SyncTimeValue:END";
	private final static String RECURRENCE_ID = "org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID";
	private final static String DURATION = "org.dmfs.sync.entities.calendar.SyncTextValue:DURATION";
	private final static String TITLE = "org.dmfs.sync.entities.calendar.SyncTextValue:TITLE";
	private final static String DESCRIPTION = "org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION";
	private final static String LOCATION = "org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION";
	private final static String ORGANIZER = "org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER";
	private final static String TIMEZONE = "org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE";
	private final static String RRULE = "org.dmfs.sync.entities.calendar.SyncTextValue:RRULE";
	private final static String EXRULE = "org.dmfs.sync.entities.calendar.SyncTextValue:EXRULE";
	private final static String RDATE = "org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE";
	private final static String EXDATE = "org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE";
	private final static String IS_ALLDAY = "org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ALLDAY";
	private final static String IS_ORIG_ALLDAY = "org.dmfs.sync.entities.calendar.SyncBoolValue:IS_ORIG_ALLDAY";
	private final static String VISIBILITY = "org.dmfs.sync.entities.calendar.SyncIntValue:VISIBILITY";
	private final static String PRIVACY = "org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY";
	private final static String STATUS = "org.dmfs.sync.entities.calendar.SyncIntValue:STATUS";

	/**
	 * Source of the reminder, attendee and extended property rows, and of the editors that
	 * readProperty writes through.
	 */
	private final EventStore store;
	/**
	 * Raw list of SyncEntity children that mixes fields, reminders, attendees and attachments;
	 * fields are looked up by key, the others are told apart by class.
	 */
	private final List children = new ArrayList();

	/**
	 * Provider row id; -1 when there is no stored row, as for instances built from the other side
	 * or after readProperty has deleted the row.
	 */
	private long id = -1;
	private String href;
	private String etag;
	private String syncData;
	private String uid;
	private boolean exception;
	/**
	 * Event status, or null when the provider column is null or there is no STATUS field;
	 * getCancelledTime reads it.
	 */
	private Integer status;
	/**
	 * Original start of an overridden instance, taken from the RECURRENCE_ID field; it is part of
	 * getKey.
	 */
	private Time originalTime;

	/**
	 * 1 in sync, 2 new, 3 changed, 4 deleted on the device, 6 copied from the server (to be inserted).
	 */
	private int state;
	/**
	 * Set once the stored reminders, attendees and extended properties have been read, or when
	 * there are none to read.
	 */
	private boolean childrenLoaded;
	/**
	 * Set by remove; readProperty then deletes the row instead of writing it.
	 */
	private boolean removed;
	/**
	 * href, ETag or sync data to be written.
	 */
	private boolean modified;
	/**
	 * All columns to be written.
	 */
	private boolean rewrite;


	public EventInstance(Cursor cursor, EventStore store)
	{
		this.store = store;
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		String syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		String originalSyncId = cursor.getString(cursor.getColumnIndex(Events.ORIGINAL_SYNC_ID));
		// A row counts as an overridden instance when it names its master either by original sync
		// id or by original row id.
		exception = !TextUtils.isEmpty(originalSyncId) || !cursor.isNull(cursor.getColumnIndex(Events.ORIGINAL_ID));
		// An overridden instance without its own sync id takes its master's, so all instances of
		// one resource share one href; an undecodable id gives null.
		href = decode(TextUtils.isEmpty(syncId) ? originalSyncId : syncId);
		etag = cursor.getString(cursor.getColumnIndex(Events.ETAG));
		syncData = cursor.getString(cursor.getColumnIndex(Events.SYNC_DATA));
		// Deletion is checked first, so a deleted row stays in state 4 even without an href; a row
		// without a readable href counts as new even when it is dirty.
		if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0)
		{
			state = 4;
		}
		else if (href == null)
		{
			state = 2;
		}
		else
		{
			state = cursor.getInt(cursor.getColumnIndex(Events.DIRTY)) != 0 ? 3 : 1;
		}

		// A missing or null allDay column counts as a timed event.
		boolean allDay = getInt(cursor, "allDay", 0) != 0;
		String timezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
		Time start = time(cursor, "dtstart", timezone, allDay);
		children.add(new SyncTimeField(START, start));
		children.add(new SyncBooleanField(IS_ALLDAY, allDay));
		// All-day events are kept with UTC, whatever timezone the row names, which matches how
		// time() reads them.
		children.add(new SyncStringField(TIMEZONE, allDay ? "UTC" : timezone));
		if (!cursor.isNull(cursor.getColumnIndex("dtend")))
		{
			children.add(new SyncTimeField(END, time(cursor, "dtend", timezone, allDay)));
		}
		addText(cursor, "duration", DURATION);
		addText(cursor, "title", TITLE);
		addText(cursor, "description", DESCRIPTION);
		addText(cursor, "eventLocation", LOCATION);
		addText(cursor, "organizer", ORGANIZER);
		addText(cursor, "rrule", RRULE);
		addText(cursor, "exrule", EXRULE);
		addTimes(cursor, "rdate", RDATE);
		addTimes(cursor, "exdate", EXDATE);
		// Only availability 1 is kept as 1; any other value becomes 0, and putValues writes back
		// only 1 or 0.
		children.add(new SyncIntField(VISIBILITY, getInt(cursor, Events.AVAILABILITY, 0) == 1 ? 1 : 0));
		children.add(new SyncIntField(PRIVACY, getInt(cursor, Events.ACCESS_LEVEL, 0)));
		if (!cursor.isNull(cursor.getColumnIndex("eventStatus")))
		{
			status = cursor.getInt(cursor.getColumnIndex("eventStatus"));
			children.add(new SyncIntField(STATUS, status));
		}
		// The recurrence id is added only for overridden instances that also have an original
		// instance time; otherwise originalTime stays null and getKey is the bare href.
		if (exception && !cursor.isNull(cursor.getColumnIndex("originalInstanceTime")))
		{
			boolean originalAllDay = getInt(cursor, "originalAllDay", 0) != 0;
			// originalInstanceTime is read as UTC milliseconds and turned into a date for all-day
			// originals.
			originalTime = time(cursor, "originalInstanceTime", "UTC", originalAllDay);
			children.add(new SyncTimeField(RECURRENCE_ID, originalTime));
			children.add(new SyncBooleanField(IS_ORIG_ALLDAY, originalAllDay));
		}
	}


	public EventInstance(SyncEntity other, EventStore store) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, MimeDirFormatException, SyncException
	{
		if (!(other instanceof ChildEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		this.store = store;
		// State 6 marks a copy from the other side, which readProperty inserts as a new row.
		state = 6;
		// No stored row exists yet, so loadChildren must not query the store.
		childrenLoaded = true;
		href = ((ChildEntity) other).getSource();
		etag = ((ChildEntity) other).getLabel();
		uid = ((ChildEntity) other).getUid();
		exception = ((ChildEntity) other).hasRecurrenceId();
		copyChildren((ChildEntity) other);
		// Derived after copyChildren, because both values come from the copied RECURRENCE_ID and
		// STATUS fields.
		originalTime = timeValue(RECURRENCE_ID);
		SyncIntField statusItem = (SyncIntField) find(STATUS);
		status = statusItem == null ? null : statusItem.value;
	}


	/**
	 * Returns <code>true</code> if the stored sync id is not in the form this adapter writes (URL safe Base64 without line breaks), so the event is written
	 * again.
	 */
	public static boolean needsSyncIdRewrite(String rawSyncId)
	{
		if (TextUtils.isEmpty(rawSyncId))
		{
			return false;
		}
		try
		{
			// Decodes and re-encodes with the same flags that decode uses; the result is true
			// whenever the re-encoded text differs from the stored one although its bytes decode.
			return !rawSyncId.equals(Base64.encodeToString(Base64.decode(rawSyncId, Base64.NO_WRAP | Base64.URL_SAFE), Base64.NO_WRAP | Base64.URL_SAFE));
		}
		catch (IllegalArgumentException e)
		{
			// An id that cannot be decoded is left alone; decode turns it into a null href
			// instead.
			return false;
		}
	}


	private static String decode(String syncId)
	{
		if (TextUtils.isEmpty(syncId))
		{
			return null;
		}
		try
		{
			return new String(Base64.decode(syncId, Base64.NO_WRAP | Base64.URL_SAFE));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}


	private static int getInt(Cursor cursor, String column, int defaultValue)
	{
		int index = cursor.getColumnIndex(column);
		// Falls back to the default both when the cursor lacks the column and when the value is
		// null.
		return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
	}


	private static Time time(Cursor cursor, String column, String timezone, boolean allDay)
	{
		return time(cursor.getLong(cursor.getColumnIndex(column)), timezone, allDay);
	}


	private static Time time(long millis, String timezone, boolean allDay)
	{
		// All-day times and times without a timezone are built in UTC.
		Time result = new Time(allDay || TextUtils.isEmpty(timezone) ? "UTC" : timezone);
		result.set(millis);
		if (allDay)
		{
			// Keeping only day, month and year turns an all-day value into a date without a time
			// of day, so the UTC midnight of a day becomes that day.
			result.set(result.monthDay, result.month, result.year);
		}
		return result;
	}


	private void addText(Cursor cursor, String column, String key)
	{
		// Empty and null text columns add no field, so the getters later return null for them.
		String value = cursor.getString(cursor.getColumnIndex(column));
		if (!TextUtils.isEmpty(value))
		{
			children.add(new SyncStringField(key, value));
		}
	}


	/**
	 * Reads a list of times in the provider's form "[TZID;]time,time,...".
	 */
	private void addTimes(Cursor cursor, String column, String key)
	{
		String value = cursor.getString(cursor.getColumnIndex(column));
		if (TextUtils.isEmpty(value))
		{
			return;
		}
		String timezone = "UTC";
		// Only a semicolon after at least one character splits off a timezone; without one, every
		// time is read in UTC. For example, "TZ;a,b" gives two times in TZ.
		int semicolon = value.indexOf(';');
		if (semicolon > 0)
		{
			timezone = value.substring(0, semicolon);
			value = value.substring(semicolon + 1);
		}
		List times = new ArrayList();
		for (String t : value.split(","))
		{
			Time time = new Time(timezone);
			// Each part is trimmed first, so spaces after the commas are allowed.
			time.parse(t.trim());
			times.add(time);
		}
		children.add(new SyncListField(key, times));
	}


	/**
	 * Writes a list of times in the provider's form: UTC date-times, or dates for all-day times.
	 */
	private static String formatTimes(List times)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		List result = new ArrayList();
		for (Object o : times)
		{
			// Works on a copy, so the child's own Time keeps its timezone.
			Time t = new Time((Time) o);
			if (!t.allDay && !"UTC".equals(t.timezone))
			{
				// Timed values are converted to UTC, while all-day values stay dates, so one list
				// can hold both UTC date-times and plain dates.
				t.switchTimezone("UTC");
			}
			result.add(t.format2445());
		}
		return TextUtils.join(",", result);
	}


	private SyncEntity find(String key)
	{
		// Returns the first child with the key, so the getters never see later duplicates.
		for (Object child : children)
		{
			if (key.equals(((SyncEntity) child).getKey()))
			{
				return (SyncEntity) child;
			}
		}
		return null;
	}


	private Time timeValue(String key)
	{
		SyncEntity e = find(key);
		// The cast assumes that the child under this key belongs to the matching field class.
		return e == null ? null : ((SyncTimeField) e).value;
	}


	private String textValue(String key)
	{
		SyncEntity e = find(key);
		return e == null ? null : ((SyncStringField) e).value;
	}


	private Integer intValue(String key)
	{
		SyncEntity e = find(key);
		return e == null ? null : ((SyncIntField) e).value;
	}


	/**
	 * Loads reminders, attendees and attachments of a stored row.
	 */
	private void loadChildren()
	{
		// Runs at most once per instance, even when the row has no children.
		if (childrenLoaded)
		{
			return;
		}
		childrenLoaded = true;
		// Without a stored row there is nothing to read.
		if (id < 0)
		{
			return;
		}
		store.readReminders(id, this);
		// Attendees and attachments are read only when the adapter's static switches allow it;
		// otherwise none of them are loaded from the store.
		if (SyncAdapter.syncAttendees)
		{
			store.readAttendees(id, this);
		}
		if (SyncAdapter.syncAttachments)
		{
			store.readExtendedProperties(id, this);
		}
	}


	@Override
	public void readReminder(Cursor cursor)
	{
		SyncAlarm alarm = new SyncAlarm(cursor);
		// state 4: a zero minute alarm that is not to be synced
		if (alarm.getSyncState() != 4)
		{
			children.add(alarm);
		}
	}


	@Override
	public void readAttendee(Cursor cursor)
	{
		children.add(new SyncAttendee(cursor));
	}


	@Override
	public void readExtendedProperty(Cursor cursor)
	{
		// Extended properties that fromCursor does not turn into an object are skipped.
		ExtendedProperty property = ExtendedProperty.fromCursor(cursor);
		if (property != null)
		{
			children.add(property);
		}
	}


	/**
	 * Adds local copies of the children of the other instance.
	 */
	private void copyChildren(MimeDirContext other) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, SyncException
	{
		// Each child goes through addChild, so unknown child types are dropped, and rewrite is set
		// unless this is a new copy.
		for (SyncEntity child : other.getChildren())
		{
			addChild(child);
		}
	}


	public String getSyncData()
	{
		return syncData;
	}


	/**
	 * Sets the sync data; it is written with the next change of the row.
	 */
	public void setSyncData(String syncData)
	{
		this.syncData = syncData;
	}


	public boolean isException()
	{
		return exception;
	}


	/**
	 * The original start of a cancelled instance, <code>null</code> for all others.
	 */
	public Time getCancelledTime()
	{
		// Only overridden instances with status 2 return a time; status is checked for null before
		// it is unboxed.
		return exception && status != null && status == 2 ? originalTime : null;
	}


	/**
	 * Marks the row for deletion.
	 */
	public void remove()
	{
		removed = true;
	}


	/**
	 * Detaches a removed instance from its master; the master keeps the instance as an exception date instead.
	 */
	public void unlink()
	{
		// getKey then returns the bare href, and putValues no longer writes the original instance
		// columns.
		exception = false;
	}


	/**
	 * Adds an exception date for a cancelled instance to this (master) event.
	 */
	public void cancelInstance(Time time)
	{
		// Reuses the EXDATE field if it exists, and creates the field, or its list, when either is
		// missing.
		SyncListField exdates = (SyncListField) find(EXDATE);
		if (exdates == null)
		{
			exdates = new SyncListField(EXDATE, new ArrayList());
			children.add(exdates);
		}
		if (exdates.value == null)
		{
			exdates.value = new ArrayList();
		}
		exdates.value.add(time);
		// Setting rewrite makes readProperty write all columns, including the new exdate list.
		rewrite = true;
		// Only an in-sync row becomes changed; a new, deleted or copied row keeps its state.
		if (state == 1)
		{
			state = 3;
		}
	}


	@Override
	public String getLabel()
	{
		return etag;
	}


	@Override
	public void setParameter(String href, String etag) throws IOException
	{
		// Marks only href and ETag as changed, so without rewrite readProperty updates just these
		// and the sync data.
		this.href = href;
		this.etag = etag;
		modified = true;
	}


	@Override
	public void setValues(List values)
	{
	}


	/**
	 * Writes the pending changes of this row and its reminders, attendees and attachments to the batch.
	 */
	@Override
	public boolean readProperty(MimeDirProperty property) throws IOException
	{
		if (removed)
		{
			// a removed row stays among its event's instances, but has nothing left to write
			removed = modified = rewrite = false;
			// A row that was never stored has nothing to delete, so the method returns false.
			if (id >= 0)
			{
				EventEditor editor = store.getById(id);
				editor.buildDelete();
				editor.commit();
				// Setting id to -1 stops a second call from deleting again and makes loadChildren
				// skip the store.
				id = -1;
				return true;
			}
			return false;
		}
		// A copy from the other side is inserted under its href together with its fields and
		// children, and is then in sync.
		if (state == 6)
		{
			EventEditor editor = store.getByName(href);
			putValues(editor.buildInsert(href, etag, exception));
			editor.commit();
			// Passing -1 makes each reminder and attendee operation refer to the inserted row
			// through the editor's back reference, because its id is not known yet.
			commitChildren(editor, -1);
			state = 1;
			modified = false;
			rewrite = false;
			return true;
		}
		// Otherwise an existing row is updated: href, ETag, the overridden-instance flag and sync
		// data always, and all columns and children only for rewrite.
		if (modified || rewrite)
		{
			EventEditor editor = store.getById(id);
			ContentProviderOperation.Builder builder = editor.buildUpdate(href, etag, exception);
			builder.withValue(Events.SYNC_DATA, syncData);
			if (rewrite)
			{
				putValues(builder);
			}
			editor.commit();
			if (rewrite)
			{
				commitChildren(editor, id);
			}
			state = 1;
			modified = false;
			rewrite = false;
			return true;
		}
		// With nothing pending, no operation is built.
		return false;
	}


	/**
	 * Puts the values of the fields into an insert or update of the row, as the provider wants them: a recurring event has a duration and no end, any other
	 * an end.
	 */
	private void putValues(ContentProviderOperation.Builder builder) throws IOException
	{
		// An event needs a start; without one the whole write fails with an IOException.
		Time start = timeValue(START);
		if (start == null)
		{
			throw new IOException("event without start " + href);
		}
		SyncBooleanField allDayField = (SyncBooleanField) find(IS_ALLDAY);
		// The IS_ALLDAY field wins; without it, the start's own all-day flag decides.
		boolean allDay = allDayField != null ? allDayField.value : start.allDay;
		long startMillis = start.toMillis(false);
		String timezone = textValue(TIMEZONE);
		builder.withValue("dtstart", startMillis);
		builder.withValue("allDay", allDay ? 1 : 0);
		// Timed events fall back to the start's timezone when the TIMEZONE field is empty.
		builder.withValue("eventTimezone", allDay ? "UTC" : (TextUtils.isEmpty(timezone) ? start.timezone : timezone));

		String rrule = textValue(RRULE);
		SyncListField rdates = (SyncListField) find(RDATE);
		// An event recurs if it has an RRULE or a non-empty RDATE list; EXRULE and EXDATE alone do
		// not make it recurring.
		boolean recurring = !TextUtils.isEmpty(rrule) || rdates != null && rdates.value != null && !rdates.value.isEmpty();
		Time end = timeValue(END);
		String duration = textValue(DURATION);
		long durationMillis = -1;
		// A DURATION field takes precedence over END; an unparsable one is logged and then handled
		// as if it were absent.
		if (duration != null)
		{
			Duration parsed = new Duration();
			try
			{
				parsed.parse(duration, true);
				durationMillis = parsed.getMillis();
			}
			catch (ParseException e)
			{
				Logger.warn(LOG_TAG, "invalid duration " + duration + " in " + href);
			}
		}
		// Fallback: end minus start, never negative; an all-day event without an end lasts one day
		// (86400000 ms), and a timed one lasts 0.
		if (durationMillis < 0)
		{
			durationMillis = end != null ? Math.max(0, end.toMillis(false) - startMillis) : allDay ? 24 * 60 * 60 * 1000 : 0;
		}
		// Recurring events store a duration and no end: an all-day span of 172800000 ms gives P2D,
		// and a timed 5400000 ms gives P5400S.
		if (recurring)
		{
			builder.withValue("duration", allDay && durationMillis % (24 * 60 * 60 * 1000) == 0 ? "P" + durationMillis / (24 * 60 * 60 * 1000) + "D" : "P"
				+ durationMillis / 1000 + "S");
			builder.withValue("dtend", null);
		}
		else
		{
			// Single events store an end and no duration, for example start plus 3600000 when the
			// duration is one hour.
			builder.withValue("dtend", startMillis + durationMillis);
			builder.withValue("duration", null);
		}
		builder.withValue("title", textValue(TITLE));
		builder.withValue("description", textValue(DESCRIPTION));
		builder.withValue("eventLocation", textValue(LOCATION));
		builder.withValue("organizer", textValue(ORGANIZER));
		builder.withValue("rrule", rrule);
		builder.withValue("exrule", textValue(EXRULE));
		builder.withValue("rdate", rdates == null ? null : formatTimes(rdates.value));
		SyncListField exdates = (SyncListField) find(EXDATE);
		builder.withValue("exdate", exdates == null ? null : formatTimes(exdates.value));
		Integer privacy = intValue(PRIVACY);
		// A missing privacy value is written as 0.
		builder.withValue(Events.ACCESS_LEVEL, privacy == null ? 0 : privacy);
		Integer visibility = intValue(VISIBILITY);
		builder.withValue(Events.AVAILABILITY, visibility != null && visibility == 1 ? 1 : 0);
		builder.withValue("eventStatus", intValue(STATUS));
		builder.withValue("hasAttendeeData", 1);
		builder.withValue(Events.SYNC_DATA, syncData);
		// Overridden instances also record which instance they replace; the original all-day flag
		// falls back to originalTime's own flag.
		if (exception && originalTime != null)
		{
			SyncBooleanField originalAllDay = (SyncBooleanField) find(IS_ORIG_ALLDAY);
			builder.withValue("originalInstanceTime", originalTime.toMillis(false));
			builder.withValue("originalAllDay", (originalAllDay != null ? originalAllDay.value : originalTime.allDay) ? 1 : 0);
		}
		boolean hasAlarm = false;
		for (Object child : children)
		{
			// hasAlarm is 1 if any reminder has a method other than -1 and is not marked for
			// removal.
			hasAlarm |= child instanceof SyncAlarm && ((SyncAlarm) child).getMethod() != -1 && !((SyncAlarm) child).pendingRemoval;
		}
		builder.withValue("hasAlarm", hasAlarm ? 1 : 0);
	}


	/**
	 * Writes reminders, attendees and attachments; a new row (<code>eventId</code> -1) is referred to by the position of its insert in the batch.
	 */
	private void commitChildren(EventEditor editor, long eventId) throws IOException
	{
		for (Object child : children)
		{
			// Field children are skipped here because putValues has already written them as
			// columns.
			if (child instanceof SyncAlarm)
			{
				SyncAlarmOperation operation = store.getReminderOperation(eventId, editor.batch);
				if (eventId < 0)
				{
					operation.setEventBackReference(editor.getBackReference());
				}
				((SyncAlarm) child).commit(operation);
			}
			else if (child instanceof SyncAttendee)
			{
				SyncAttendeeOperation operation = store.getAttendeeOperation(eventId, editor.batch);
				if (eventId < 0)
				{
					operation.setEventBackReference(editor.getBackReference());
				}
				((SyncAttendee) child).commit(operation);
			}
			else if (child instanceof ExtendedProperty)
			{
				((ExtendedProperty) child).save(editor);
			}
		}
	}


	@Override
	public boolean hasFlag(int flag)
	{
		// True only when every bit of flag lies within 5: flags 0, 1, 4 and 5 give true, and 2 and
		// 3 give false.
		return (flag & 5) == flag;
	}


	@Override
	public SyncEntity[] getChildren()
	{
		// Stored reminders, attendees and attachments are read on first access.
		loadChildren();
		// Returns a snapshot, so later changes to the list do not show in the array.
		return (SyncEntity[]) children.toArray(new SyncEntity[children.size()]);
	}


	/**
	 * Adds a local copy of a field, reminder, attendee or attachment of the other side.
	 */
	@Override
	public SyncEntity addChild(SyncEntity child) throws IOException
	{
		SyncEntity copy;
		// The first matching check wins, so the order decides the class for a child that fits
		// several types.
		if (child instanceof AlarmEntity)
		{
			copy = new SyncAlarm(child);
		}
		else if (child instanceof AttendeeEntity)
		{
			copy = new SyncAttendee(child);
		}
		else if (child instanceof BooleanFieldEntity)
		{
			copy = new SyncBooleanField(child);
		}
		else if (child instanceof TimeFieldEntity)
		{
			copy = new SyncTimeField(child);
		}
		else if (child instanceof StringFieldEntity)
		{
			copy = new SyncStringField(child);
		}
		else if (child instanceof ListFieldEntity)
		{
			copy = new SyncListField(child);
		}
		else if (child instanceof IntFieldEntity)
		{
			copy = new SyncIntField(child);
		}
		else if (child instanceof ManagedAttachment)
		{
			copy = new ManagedAttachment(child);
		}
		else if (child instanceof LinkedAttachment)
		{
			copy = new LinkedAttachment(child);
		}
		else if (child instanceof InlineAttachment)
		{
			copy = new InlineAttachment(child);
		}
		else
		{
			// Unknown child types are neither copied nor added.
			return null;
		}
		children.add(copy);
		// A copy from the other side is inserted with all columns anyway, so only existing rows
		// need rewrite.
		rewrite |= state != 6;
		return copy;
	}


	@Override
	public SyncEntity removeChild(SyncEntity child)
	{
		// Returns the local child that is the same entity as the given one; the list itself is
		// left unchanged.
		for (Object c : children)
		{
			if (((SyncEntity) c).isSameEntity(child))
			{
				return (SyncEntity) c;
			}
		}
		return null;
	}


	@Override
	public void deleteChild(SyncEntity child)
	{
		// Only this instance's own child objects are deleted; contains compares them with equals.
		if (!children.contains(child))
		{
			return;
		}
		// Reminders, attendees and attachments stay in the list, marked for removal, so
		// commitChildren still reaches them.
		if (child instanceof SyncAlarm)
		{
			((SyncAlarm) child).markForRemoval();
		}
		else if (child instanceof SyncAttendee)
		{
			((SyncAttendee) child).markForRemoval();
		}
		else if (child instanceof ExtendedProperty)
		{
			((ExtendedProperty) child).markForRemoval();
		}
		else
		{
			// A field is dropped, so putValues writes its column as null or as its default.
			children.remove(child);
		}
		rewrite = true;
	}


	@Override
	public String getTitle()
	{
		return getKey();
	}


	@Override
	public String getKey()
	{
		// Overridden instances share their master's href, so the original start is appended: href
		// x with original time 1000 ms gives "x@1000".
		return exception && originalTime != null ? href + "@" + originalTime.toMillis(false) : href;
	}


	@Override
	public String getParentId()
	{
		return null;
	}


	@Override
	public boolean isDefaultFlag(int flag)
	{
		// True only for flags 0 and 2.
		return (flag & 2) == flag;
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
	 * Replaces the fields, reminders and attendees of this row by those of the other instance.
	 */
	@Override
	public void copyFrom(SyncEntity other) throws IOException, DavException, DavResponseException, EventException, VisitException, MimeDirException,
		SyncException
	{
		if (!(other instanceof ChildEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		// Loads first, so stored reminders, attendees and attachments are present to be marked for
		// removal rather than surviving the copy.
		loadChildren();
		Iterator iter = children.iterator();
		while (iter.hasNext())
		{
			Object child = iter.next();
			if (child instanceof SyncAlarm)
			{
				((SyncAlarm) child).markForRemoval();
			}
			else if (child instanceof SyncAttendee)
			{
				((SyncAttendee) child).markForRemoval();
			}
			else if (child instanceof ExtendedProperty)
			{
				((ExtendedProperty) child).markForRemoval();
			}
			else
			{
				// Fields are dropped and replaced by the copied ones.
				iter.remove();
			}
		}
		copyChildren((ChildEntity) other);
		// The ETag comes from the other side, and original time and status are taken again from
		// the newly copied fields.
		etag = ((ChildEntity) other).getLabel();
		originalTime = timeValue(RECURRENCE_ID);
		status = intValue(STATUS);
		rewrite = true;
	}


	@Override
	public boolean isSameValue(SyncEntity other)
	{
		// isSameEntity checks the type first, so the cast is reached only for a ChildEntity; equal
		// keys and equal ETags count as the same value.
		return isSameEntity(other) && TextUtils.equals(etag, ((ChildEntity) other).getLabel());
	}


	@Override
	public boolean isSameEntity(SyncEntity other)
	{
		return other instanceof ChildEntity && TextUtils.equals(getKey(), other.getKey());
	}


	@Override
	public boolean isUnchanged()
	{
		// A copy from the other side always counts as changed until readProperty has inserted it.
		return !removed && !modified && !rewrite && state != 6;
	}


	@Override
	public String getUid()
	{
		return uid;
	}


	@Override
	public void setUid(String uid)
	{
		this.uid = uid;
	}


	@Override
	public String getTimezone()
	{
		SyncBooleanField allDay = (SyncBooleanField) find(IS_ALLDAY);
		// All-day events report no timezone.
		return allDay != null && allDay.value ? null : textValue(TIMEZONE);
	}


	@Override
	public boolean hasRecurrenceId()
	{
		return exception;
	}


	@Override
	public String getSource()
	{
		return href;
	}


	@Override
	public void markPending()
	{
		// Sets the state back to in sync only when no href, ETag or column change is left to
		// write.
		if (!modified && !rewrite)
		{
			state = 1;
		}
	}
}
