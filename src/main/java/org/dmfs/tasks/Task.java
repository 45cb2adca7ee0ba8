/*
 * Maps one row of a task content provider to a list of typed sync field entries and writes such
 * entries back to the row. Reading goes through readRow and readFields, which turn cursor columns
 * into string, time, list, int and boolean entries keyed by calendar property names. copyFrom
 * instead takes the entries from another SyncClassEntity and marks the task dirty. readProperty
 * then scans the entries, folds their change flags into dirty, and deletes, updates or inserts the
 * row through a TaskEditor from taskStore. For recurrence instances, getKey and getTitle read
 * originalInstanceTime, so it has to be set whenever isInstance is true.
 */
package org.dmfs.tasks;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import external.android.provider.Duration;
import external.android.provider.Tasks;
import org.dmfs.calendarsync.SyncBooleanField;
import org.dmfs.calendarsync.SyncListField;
import org.dmfs.calendarsync.SyncStringField;
import org.dmfs.calendarsync.SyncTimeField;
import org.dmfs.calendarsync.SyncIntField;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.sync.SyncException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.exceptions.MimeDirValueException;
import org.dmfs.mimedir.icalendar.DateTimeListEntity;
import org.dmfs.mimedir.icalendar.TimeZoneNormalizer;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.MimeDirProperty;
import org.dmfs.visit.VisitException;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.BooleanFieldEntity;
import org.dmfs.visit.entity.types.IntFieldEntity;
import org.dmfs.visit.entity.types.ListFieldEntity;
import org.dmfs.visit.entity.types.StringFieldEntity;
import org.dmfs.visit.entity.types.SyncClassEntity;
import org.dmfs.visit.entity.types.TimeFieldEntity;

/**
 * Represents a single task.
 */
public final class Task implements SyncClassEntity, MimeDirContext, CursorVisitor
{
	/**
	 * Field values of this task in load order; readProperty copies each into a local by key, so
	 * when two entries share a key the later one wins.
	 */
	private final ArrayList<SyncEntity> entries = new ArrayList<SyncEntity>();
	private String syncId;
	private String syncVersion;
	/**
	 * -1 means the task has no row in the store yet: readProperty then inserts by sync id, and
	 * setParameter skips the store write.
	 */
	private long taskId = -1;
	/**
	 * Set by copyFrom and ORed from each entry's change flag in readProperty; cleared only after a
	 * successful commit, and checked by markPending.
	 */
	private boolean dirty = false;
	/**
	 * Set by markDeleted; the next readProperty deletes the row instead of writing fields and then
	 * resets this flag.
	 */
	private boolean removed = false;
	private boolean loaded = false;
	private boolean initialized = false;
	private String originalInstanceSyncId;
	/**
	 * readRow sets 1 to 4, the entity constructor sets 6, and markPending resets it to 1;
	 * getSyncState returns it and isSameValue requires 1.
	 */
	private int syncStatus;
	/**
	 * Raw value of the pinned column. Bit 0 becomes the x-pinned entry and the other bits are
	 * written back unchanged; for example 5 with pinned cleared is written as 0 | (5 & ~1) = 4.
	 */
	private int pinnedFlags = 0;
	/**
	 * Time of the recurrence instance, set by readFields or by a RECURRENCE_ID entry in
	 * readProperty; getKey and getTitle format it as millis.
	 */
	private Time originalInstanceTime = null;
	/**
	 * Set by readRow from the cursor or by copyFrom from the entity; hasRecurrenceId returns it.
	 */
	private boolean isInstance = false;

	/**
	 * Source of the TaskEditor objects and of the supportsPinned switch, which controls whether
	 * pinned is read and written.
	 */
	private TaskStore taskStore;


	/**
	 * Create a new Task that represents an existing Task from the TaskStore.
	 * 
	 * @param cursor
	 *            the {@link Cursor} of the Task.
	 * @param taskStore
	 *            the {@link TaskStore} this Task belongs to.
	 */
	public Task(Cursor cursor, TaskStore taskStore)
	{
		this.taskStore = taskStore;
		// readRow must run after taskStore is set, because readRow calls readFields, which asks
		// taskStore whether pinning is supported.
		readRow(cursor);
		Logger.debug("org.dmfs.tasks.Task", "load task data from cursor: " + syncId);
	}


	/**
	 * Create a new Task from a given sync entity.
	 * 
	 * @param syncEntity
	 *            the {@link SyncEntity} to load.
	 * @param taskStore
	 *            the {@link TaskStore} this Task belongs to.
	 * @throws IOException
	 *             if the entity is not a task entity.
	 */
	public Task(SyncEntity syncEntity, TaskStore taskStore) throws IOException, DavException, DavResponseException, EventException,
		VisitException, MimeDirException, SyncException
	{
		// The type is checked before the cast to SyncClassEntity below, so other entities fail
		// with an IOException instead of a ClassCastException.
		if (!(syncEntity instanceof SyncClassEntity))
		{
			throw new IOException("incompatible syncClass");
		}
		// Marks a task built from an entity; cursor-loaded tasks get 1 to 4 in readRow.
		this.syncStatus = 6;
		this.syncId = syncEntity.getKey();
		this.syncVersion = ((SyncClassEntity) syncEntity).getLabel();

		this.taskStore = taskStore;
		// copyFrom sets dirty, so the first readProperty writes this task even if no field
		// reports a change.
		copyFrom(syncEntity);
		Logger.debug("org.dmfs.tasks.Task", "load taskdata from entity: " + syncId);
	}


	/**
	 * The add helpers append a new entry without looking for an existing one with the same key.
	 */
	private void addIntValue(String key, int value)
	{
		this.entries.add(new SyncIntField(key, value));
	}


	private void addTimeValue(String key, Time value)
	{
		entries.add(new SyncTimeField(key, value));
	}


	private void addListValue(String key, List<Time> value)
	{
		entries.add(new SyncListField(key, value));
	}


	private void addTextValue(final String key, final String value)
	{
		entries.add(new SyncStringField(key, value));
	}


	/**
	 * Returns the sync version; isSameValue on another task compares it with its own version.
	 */
	@Override
	public final String getLabel()
	{
		return this.syncVersion;
	}


	@Override
	public final void readRow(Cursor cursor)
	{

		// For instances, syncId is replaced below by the sync id of the original task. getKey
		// then adds the instance time to it.
		this.taskId = cursor.getLong(cursor.getColumnIndex("_id"));
		this.syncId = cursor.getString(cursor.getColumnIndex("_sync_id"));
		this.syncVersion = cursor.getString(cursor.getColumnIndex("sync_version"));
		// A deleted row is never treated as dirty, so the status below goes to 4 whatever _dirty
		// holds.
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("_deleted")) != 0;
		boolean isDirty = cursor.getInt(cursor.getColumnIndex("_dirty")) != 0 && !isDeleted;

		originalInstanceSyncId = cursor.getString(cursor.getColumnIndex("original_instance_sync_id"));

		// TextUtils.isEmpty treats both null and "" as not an instance of another task.
		if (!TextUtils.isEmpty(originalInstanceSyncId))
		{
			// this is a Task instance
			syncId = originalInstanceSyncId;
		}

		// isInstance must be set before readFields runs, because readFields only loads
		// original_instance_time for recurrence instances.
		isInstance = !TextUtils.isEmpty(originalInstanceSyncId) || !cursor.isNull(cursor.getColumnIndex("original_instance_id"));

		// 4: deleted, 2: no sync id yet, 3: dirty, 1: unchanged
		syncStatus = isDeleted ? 4 : TextUtils.isEmpty(syncId) ? 2 : isDirty ? 3 : 1;

		// readFields appends to entries and does not clear them first.
		readFields(cursor);
		loaded = true;

		Logger.debug("org.dmfs.tasks.Task", "load task " + taskId + ": " + syncId + " - " + syncVersion + " - " + isDeleted + " - " + isDirty + " - " + syncStatus);
	}


	/**
	 * Updates the Task with a new sync id and a new sync version if the version has changed, and writes this change to the TaskStore if the task
	 * exists there.
	 * 
	 * @param syncId
	 *            the new sync ID.
	 * @param version
	 *            the new version.
	 */
	@Override
	public final void setParameter(String syncId, String version) throws IOException
	{
		// Nothing happens when the version is unchanged, and the new syncId is then ignored as
		// well.
		if (!TextUtils.equals(this.syncVersion, version))
		{
			this.syncVersion = version;
			this.syncId = syncId;

			// For a stored task the new id and version go to the store at once through their own
			// commit, apart from readProperty.
			if (taskId != -1)
			{
				TaskEditor task = taskStore.getTask(taskId);
				task.update(syncId, syncVersion, hasRecurrenceId());
				task.commit();
			}
		}
	}


	@Override
	public final void setValues(List values)
	{
		// not used
	}


	@Override
	public final void copyFrom(SyncEntity entity) throws IOException, DavException, DavResponseException, EventException, VisitException,
		MimeDirException, SyncException
	{
		// Any entity that is not a SyncClassEntity is rejected before any state is touched.
		if (!(entity instanceof SyncClassEntity))
		{
			throw new IOException("incompatible syncclass");
		}

		SyncClassEntity vtodoEntity = (SyncClassEntity) entity;

		// Id and version are taken from the entity after the type check, so a rejected entity
		// leaves them as they were.
		syncVersion = vtodoEntity.getLabel();
		syncId = vtodoEntity.getKey();
		loaded = true;
		dirty = true;

		// originalInstanceSyncId is replaced only for instances; for a non-instance it keeps
		// whatever value it had before.
		isInstance = vtodoEntity.hasRecurrenceId();

		if (vtodoEntity.hasRecurrenceId())
		{
			originalInstanceSyncId = vtodoEntity.getSource();
		}

		// The other side's fields replace the loaded ones, so a field it doesn't have is cleared.
		entries.clear();
		// The entity must also be a MimeDirContext, otherwise this cast throws ClassCastException
		// after the id and version are already changed.
		for (SyncEntity entry : ((MimeDirContext) entity).getChildren())
		{
			// addChild drops children of types it does not wrap, so those values are lost from the
			// copy.
			addChild(entry);
		}
	}


	@Override
	public final boolean isDefaultFlag(int mask)
	{
		// True only when mask has no bit other than 0x02: masks 0 and 2 give true, 3 gives false.
		return (mask & 0x02) == mask;
	}


	@Override
	public final boolean readProperty(MimeDirProperty propertyAccess) throws IOException
	{
		Logger.debug("org.dmfs.tasks.Task", "committing " + syncId);
		// A removed task skips the field scan and goes to the delete branch at the end.
		if (!removed)
		{
			// Any property without an entry keeps these defaults and is written as null, 0 or
			// false, so the matching column is cleared or reset.
			Time start = null, due = null, completed = null, created = null, modified = null;
			Integer privacy = Tasks.CLASSIFICATION_DEFAULT;
			Integer percentComplete = null;
			String title = null, description = null, location = null, duration = null, timezone = null, rrule = null, organizer = null, exdates = null, rdates = null;
			boolean allday = false;
			int priority = 0;
			int status = 0;
			boolean pinned = false;

			// Every change flag is cleared while scanning. A second call without new changes or
			// copyFrom therefore writes nothing.
			for (SyncEntity entry : entries)
			{
				if (entry instanceof SyncStringField)
				{
					SyncStringField textEntry = (SyncStringField) entry;

					dirty |= textEntry.changed;
					textEntry.changed = false;

					if ("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION".equals(textEntry.key))
					{
						description = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE".equals(textEntry.key))
					{
						title = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION".equals(textEntry.key))
					{
						location = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION".equals(textEntry.key))
					{
						duration = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(textEntry.key))
					{
						timezone = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE".equals(textEntry.key))
					{
						rrule = textEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER".equals(textEntry.key))
					{
						organizer = textEntry.value;
					}
				}
				else if (entry instanceof SyncListField)
				{
					SyncListField listEntry = (SyncListField) entry;

					dirty |= listEntry.changed;
					listEntry.changed = false;

					if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE".equals(listEntry.key))
					{
						// Exception and recurrence dates are stored as one formatted UTC list
						// string.
						exdates = DateTimeListEntity.format(listEntry.value, "UTC");
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE".equals(listEntry.key))
					{
						rdates = DateTimeListEntity.format(listEntry.value, "UTC");
					}
				}
				else if (entry instanceof SyncTimeField)
				{
					SyncTimeField timeEntry = (SyncTimeField) entry;

					dirty |= timeEntry.changed;
					timeEntry.changed = false;

					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:START".equals(timeEntry.key))
					{
						start = timeEntry.value;
						// Either an all-day start or an all-day due makes the whole row all-day.
						allday |= start.allDay;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE".equals(timeEntry.key))
					{
						due = timeEntry.value;
						allday |= due.allDay;
					}

					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED".equals(timeEntry.key))
					{
						created = timeEntry.value;
					}

					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED".equals(timeEntry.key))
					{
						completed = timeEntry.value;
					}

					if ("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED".equals(timeEntry.key))
					{
						modified = timeEntry.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID".equals(timeEntry.key))
					{
						// This writes the field itself, not a local, so getKey after this call
						// uses the new instance time.
						originalInstanceTime = timeEntry.value;
					}
				}
				else if (entry instanceof SyncBooleanField)
				{
					SyncBooleanField booleanEntry = (SyncBooleanField) entry;

					dirty |= booleanEntry.changed;
					booleanEntry.changed = false;

					// Only present when taskStore supports pinning; otherwise pinned stays false
					// and is not written.
					if ("x-pinned".equals(booleanEntry.key))
					{
						pinned = booleanEntry.value;
					}
				}
				else if (entry instanceof SyncIntField)
				{
					SyncIntField trackedItem = (SyncIntField) entry;

					dirty |= trackedItem.changed;
					trackedItem.changed = false;

					if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY".equals(trackedItem.key))
					{
						privacy = trackedItem.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS".equals(trackedItem.key))
					{
						status = trackedItem.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY".equals(trackedItem.key))
					{
						priority = trackedItem.value;
					}
					else if ("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE".equals(trackedItem.key))
					{
						percentComplete = trackedItem.value;
					}
				}
			}

			if (removed)
			{
				TaskEditor task = taskStore.getTask(taskId);
				task.delete();
				task.commit();
				dirty = false;
				removed = false;
				return true;
			}
			else if (dirty)
			{
				TaskEditor task;
				ContentProviderOperation.Builder builder;
				// Instances are keyed by the original task's sync id, not by the combined id from
				// getKey.
				if (this.taskId != -1)
				{
					// the task does exist, update
					task = taskStore.getTask(taskId);
					builder = task.update(hasRecurrenceId() ? originalInstanceSyncId : syncId, syncVersion, hasRecurrenceId());
				}
				else
				{
					// the task does not exist, add
					task = taskStore.getTask(syncId);
					builder = task.insert(hasRecurrenceId() ? originalInstanceSyncId : syncId, syncVersion, hasRecurrenceId());
				}

				// Times are written as UTC millis; a missing start writes null and clears the
				// column.
				builder.withValue("dtstart", start == null ? null : start.toMillis(false));
				// With a duration present, due is not written at all. If the duration does not
				// parse, neither column is written.
				if (duration == null)
				{
					builder.withValue("due", due == null ? null : due.toMillis(false));
				}
				if (duration != null)
				{
					// write DURATION instead of DUE
					final Duration durationObject = new Duration();

					try
					{
						durationObject.parse(duration);
						builder.withValue("duration", durationObject.toString());
						Logger.debug("org.dmfs.tasks.Task", "writing duration " + durationObject.toString());
					}
					catch (ParseException ex)
					{
						// noop, if parsing fails just don't write the duration
						ex.printStackTrace();
					}
				}
				builder.withValue("created", created == null ? null : created.toMillis(false));
				builder.withValue("completed", completed == null ? null : completed.toMillis(false));
				builder.withValue("last_modified", modified == null ? null : modified.toMillis(false));
				builder.withValue("title", title);
				builder.withValue("description", description);
				builder.withValue("rrule", rrule);
				builder.withValue("rdate", rdates);
				builder.withValue("is_allday", allday ? 1 : 0);
				Logger.debug("org.dmfs.tasks.Task", "committing tz " + timezone);
				builder.withValue("tz", timezone);
				builder.withValue("location", location);
				// privacy falls back to Tasks.CLASSIFICATION_DEFAULT, priority and status to 0, and
				// percentComplete to null when the row had no value.
				builder.withValue("class", privacy);
				builder.withValue("priority", priority);
				builder.withValue("percent_complete", percentComplete);
				builder.withValue("status", status);
				// The low bit carries the pinned entry and the remaining bits come from
				// pinnedFlags as read from the row.
				if (taskStore.supportsPinned())
				{
					builder.withValue("pinned", (pinned ? 1 : 0) | (pinnedFlags & ~1));
				}
				Logger.debug("org.dmfs.tasks.Task", "storing organizer " + organizer);
				builder.withValue("organizer", organizer);
				builder.withValue("exdate", exdates);
				if (hasRecurrenceId())
				{
					// Needs originalInstanceTime. It is set only by readFields or by a
					// RECURRENCE_ID entry.
					builder.withValue("original_instance_time", originalInstanceTime.toMillis(false));
					builder.withValue("original_instance_allday", originalInstanceTime.allDay ? 1 : 0);
				}

				// dirty is cleared only after commit returns, so an IOException from commit leaves
				// the task dirty for a later call.
				task.commit();
				dirty = false;
				return true;
			}
		}
		else
		{
			// Deletion resets taskId to -1, so a later write of this object inserts a new row.
			TaskEditor task = taskStore.getTask(taskId);
			task.delete();
			task.commit();
			dirty = false;
			removed = false;
			taskId = -1;
			return true;
		}
		return false;
	}


	/**
	 * Marks this Task as deleted.
	 */
	public final void markDeleted()
	{
		// Takes effect only at the next readProperty; for an instance the log call below already
		// needs originalInstanceTime.
		removed = true;
		Logger.debug("org.dmfs.tasks.Task", "removing event " + getKey());
	}


	/**
	 * Time columns hold millis as text. Long.parseLong throws NumberFormatException for null or
	 * bad text, so a missing time adds no entry, while text columns are added even when null.
	 */
	@Override
	public final void readFields(Cursor cursor)
	{
		boolean allday = false;
		Time start = null, due = null;

		// The time zone entry is added even when the normalized value is null, so readProperty
		// writes it back unchanged.
		final String timezone = TimeZoneNormalizer.normalize(cursor.getString(cursor.getColumnIndex("tz")));

		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE", timezone);

		// Start and due are first read as UTC instants and are adjusted below once is_allday and
		// tz are known.
		start = new Time("UTC");
		try
		{
			start.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("dtstart"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:START", start);
		}
		catch (NumberFormatException ex)
		{
			start = null;
		}
		try
		{
			due = new Time("UTC");
			due.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("due"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:DUE", due);
		}
		catch (NumberFormatException ex)
		{
			due = null;
		}

		try
		{
			Time completed = new Time("UTC");
			completed.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("completed"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:COMPLETED", completed);
		}
		catch (NumberFormatException ex)
		{
		}

		try
		{
			Time created = new Time("UTC");
			created.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("created"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:CREATED", created);
		}
		catch (NumberFormatException ex)
		{
		}

		try
		{
			Time modified = new Time("UTC");
			modified.set(Long.parseLong(cursor.getString(cursor.getColumnIndex("last_modified"))));
			addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:MODIFIED", modified);
		}
		catch (NumberFormatException ex)
		{
		}

		// Null text columns still become entries, which readProperty writes back as null.
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DURATION", cursor.getString(cursor.getColumnIndex("duration")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:DESCRIPTION", cursor.getString(cursor.getColumnIndex("description")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:TITLE", cursor.getString(cursor.getColumnIndex("title")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:ORGANIZER", cursor.getString(cursor.getColumnIndex("organizer")));
		addListValue(
			"org.dmfs.sync.entities.calendar.SyncTimeListValue:RDATE",
			DateTimeListEntity.parse(cursor.getString(cursor.getColumnIndex("rdate")), "UTC"));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:RRULE", cursor.getString(cursor.getColumnIndex("rrule")));
		addTextValue("org.dmfs.sync.entities.calendar.SyncTextValue:LOCATION", cursor.getString(cursor.getColumnIndex("location")));
		addListValue(
			"org.dmfs.sync.entities.calendar.SyncTimeListValue:EXDATE",
			DateTimeListEntity.parse(cursor.getString(cursor.getColumnIndex("exdate")), "UTC"));

		// Int columns become entries only when not null; otherwise readProperty falls back to its
		// defaults.
		if (!cursor.isNull(cursor.getColumnIndex("class")))
		{
			final int privacy = cursor.getInt(cursor.getColumnIndex("class"));
			Logger.debug("org.dmfs.tasks.Task", "loaded privacy from db: " + privacy);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIVACY", privacy);
		}

		if (!cursor.isNull(cursor.getColumnIndex("priority")))
		{
			final int priority = cursor.getInt(cursor.getColumnIndex("priority"));
			Logger.debug("org.dmfs.tasks.Task", "loaded prio from db: " + priority);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PRIORITY", priority);
		}

		if (!cursor.isNull(cursor.getColumnIndex("percent_complete")))
		{
			final int percentComplete = cursor.getInt(cursor.getColumnIndex("percent_complete"));
			Logger.debug("org.dmfs.tasks.Task", "loaded pc from db: " + percentComplete);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:PERCENT_COMPLETE", percentComplete);
		}

		if (!cursor.isNull(cursor.getColumnIndex("status")))
		{
			final int status = cursor.getInt(cursor.getColumnIndex("status"));
			Logger.debug("org.dmfs.tasks.Task", "loaded status from db: " + status);
			addIntValue("org.dmfs.sync.entities.calendar.SyncIntValue:STATUS", status);
		}

		if (taskStore.supportsPinned())
		{
			// The pinned column is read only when supported; pinnedFlags otherwise stays 0.
			pinnedFlags = cursor.getInt(cursor.getColumnIndex("pinned"));
			boolean pinned = (pinnedFlags & 0x01) != 0;

			entries.add(new SyncBooleanField("x-pinned", pinned));
		}

		// The allDay flags and zone switches below act on the same Time objects that were passed
		// to addTimeValue above.
		allday = cursor.getInt(cursor.getColumnIndex("is_allday")) != 0;

		// shift times
		if (allday)
		{
			if (start != null)
			{
				start.allDay = true;
			}
			if (due != null)
			{
				due.allDay = true;
			}
		}

		// Time.switchTimezone keeps the instant and changes the wall-clock fields; all-day times
		// are skipped and stay in UTC.
		if (timezone != null && !allday)
		{
			if (start != null)
			{
				start.switchTimezone(timezone);
			}
			if (due != null)
			{
				due.switchTimezone(timezone);
			}
		}

		try
		{
			final int index = cursor.getColumnIndex("original_instance_time");
			// hasRecurrenceId depends on isInstance, which readRow sets before it calls this
			// method.
			if (!cursor.isNull(index) && hasRecurrenceId())
			{
				originalInstanceTime = new Time("UTC");
				originalInstanceTime.set(Long.parseLong(cursor.getString(index)));
				originalInstanceTime.allDay = cursor.getInt(cursor.getColumnIndex("original_instance_allday")) != 0;
				Logger.debug(
					"org.dmfs.tasks.Task",
					"orig " + cursor.getString(cursor.getColumnIndex("original_instance_allday")) + " allday " + allday + " origallday "
						+ originalInstanceTime.allDay);
				addTimeValue("org.dmfs.sync.entities.calendar.SyncTimeValue:RECURRENCE_ID", originalInstanceTime);
			}
			else if (!cursor.isNull(index) && cursor.getLong(index) == 0)
			{
				Logger.debug("org.dmfs.tasks.Task", "originalInstanceTime with value 0 detected! Tasks is: '"
					+ cursor.getString(cursor.getColumnIndex("title")) + "'");
			}
		}
		catch (NumberFormatException ex)
		{
			// noop
		}
	}


	@Override
	public final boolean hasFlag(int mask)
	{
		// True only for masks made of bits 0x1 and 0x4: 0, 1, 4 and 5 give true, 2 gives false.
		return (mask & 0x5) == mask;
	}


	@Override
	public final int getSyncState()
	{
		return this.syncStatus;
	}


	@Override
	public final boolean isSameValue(SyncEntity taskEntity)
	{
		// Only an unchanged task (status 1) with the same id and the same version is an update.
		// The cast is reached only after isSameEntity has checked the type.
		return this.syncStatus == 1 && isSameEntity(taskEntity)
			&& TextUtils.equals(this.syncVersion, ((SyncClassEntity) taskEntity).getLabel());
	}


	@Override
	public final boolean isSameEntity(SyncEntity taskEntity)
	{
		// Compares full keys, so an instance matches only on both the original sync id and the
		// instance millis.
		return (taskEntity instanceof SyncClassEntity) && TextUtils.equals(getKey(), taskEntity.getKey());
	}


	@Override
	public final SyncEntity[] getChildren()
	{
		// Returns a new array on each call, in entry order.
		return entries.toArray(new SyncEntity[entries.size()]);
	}


	/**
	 * Same value as getLabel.
	 */
	public final String getVersion()
	{
		return this.syncVersion;
	}


	@Override
	public final SyncEntity addChild(SyncEntity syncEntity)
	{
		// The instanceof checks run in this order, so an entity matching several field types is
		// wrapped as the first match; unknown types return null and are not added.
		SyncEntity entry = null;
		if (syncEntity instanceof BooleanFieldEntity)
		{
			entry = new SyncBooleanField(syncEntity);
			entries.add(entry);
		}
		else if (syncEntity instanceof TimeFieldEntity)
		{
			entry = new SyncTimeField(syncEntity);
			entries.add(entry);
		}
		else if (syncEntity instanceof ListFieldEntity)
		{
			entry = new SyncListField(syncEntity);
			entries.add(entry);
		}
		else if (syncEntity instanceof StringFieldEntity)
		{
			entry = new SyncStringField(syncEntity);
			entries.add(entry);
		}
		else if (syncEntity instanceof IntFieldEntity)
		{
			entry = new SyncIntField(syncEntity);
			entries.add(entry);
		}
		return entry;
	}


	@Override
	public final String getKey()
	{
		// For instances the key is the original sync id plus "@" plus the instance millis, for
		// example "abc" and 5000 give "abc@5000". originalInstanceTime must be set.
		if (hasRecurrenceId())
		{
			// instances get syncid plus @ plus instance time as sync id

			Logger.debug(
				"org.dmfs.tasks.Task",
				"Task Source " + originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false) + "     " + originalInstanceSyncId + " "
					+ originalInstanceTime.year + "-" + originalInstanceTime.month + "-" + originalInstanceTime.monthDay + " " + originalInstanceTime.hour
					+ ":" + originalInstanceTime.minute + ":" + originalInstanceTime.second);
			return originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}


	@Override
	public final SyncEntity removeChild(SyncEntity syncEntity)
	{
		// Returns the first entry that isSameEntity matches, or null; entries itself is left as it
		// is, and deleteChild removes entries.
		for (SyncEntity entry : entries)
		{
			if (entry.isSameEntity(syncEntity))
			{
				return entry;
			}
		}

		return null;
	}


	@Override
	public final void deleteChild(SyncEntity child)
	{
		// Removal uses equals and drops only the first equal entry.
		if (entries.contains(child))
		{
			entries.remove(child);
		}
	}


	@Override
	public final boolean isUnchanged()
	{
		// Reports false whatever dirty holds.
		return false;
	}


	@Override
	public final String getTitle()
	{
		// Builds the same string as getKey, without the logging.
		if (hasRecurrenceId())
		{
			return originalInstanceSyncId + "@" + originalInstanceTime.toMillis(false);
		}
		else
		{
			return syncId;
		}
	}


	@Override
	public final boolean hasRecurrenceId()
	{
		return isInstance;
	}


	@Override
	public final String getSource()
	{
		// Set by readRow from the cursor or by copyFrom for instances.
		return originalInstanceSyncId;
	}


	/**
	 * The same as {@link #getKey()}.
	 */
	@Override
	public final String getSyncId()
	{
		return getKey();
	}


	@Override
	public final String getParentId()
	{
		// Tasks have no parent here.
		return null;
	}


	/**
	 * Returns the time zone of the task (the last one loaded or copied).
	 */
	@Override
	public final String getTimezone()
	{
		// Scans all entries, so the last TIMEZONE entry wins; null if there is none.
		String timezone = null;
		for (SyncEntity entry : entries)
		{
			if (entry instanceof SyncStringField && "org.dmfs.sync.entities.calendar.SyncTextValue:TIMEZONE".equals(((SyncStringField) entry).key))
			{
				timezone = ((SyncStringField) entry).value;
			}
		}
		return timezone;
	}


	/**
	 * A task row has no UID of its own.
	 */
	@Override
	public final void setUid(String uid)
	{
	}


	@Override
	public final void markPending()
	{
		// A task with unwritten changes, for example after copyFrom, keeps its status until
		// readProperty clears dirty.
		if (!dirty)
		{
			syncStatus = 1;
		}
	}
}
