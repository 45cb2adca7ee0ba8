/*
 * Represents one event attendee, loaded from an attendees cursor row or copied from another
 * AttendeeEntity, and matched to others by email, which forms its key. copyFrom and markForRemoval
 * only set flags. commit turns them into a delete, an insert, or a delete followed by an insert on
 * a SyncAttendeeOperation. commit does nothing unless SyncAdapter.syncAttendees is on.
 */
package org.dmfs.calendarsync;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.caldav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.visit.entity.SyncEntity;
import org.dmfs.visit.entity.types.AttendeeEntity;

/**
 * Sync entity implementation for EventPerson
 * 
 * 
 */
public final class SyncAttendee implements AttendeeEntity
{
	private long rowId = -1;
	private String name;
	private String email;
	/**
	 * Boxed so that a column left empty in the row stays null instead of taking a number.
	 */
	private Integer type = null;
	private Integer status = null;
	private Integer relationship = null;

	protected boolean pendingRemoval = false;
	protected int syncState;
	protected boolean changed = false;

	public SyncAttendee(Cursor cursor)
	{
		rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("attendeeName"));
		email = cursor.getString(cursor.getColumnIndex("attendeeEmail"));
		// Each integer column is read only when it is not NULL, so an absent value stays null.
		if (!cursor.isNull(cursor.getColumnIndex("attendeeType")))
		{
			type = cursor.getInt(cursor.getColumnIndex("attendeeType"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeStatus")))
		{
			status = cursor.getInt(cursor.getColumnIndex("attendeeStatus"));
		}
		if (!cursor.isNull(cursor.getColumnIndex("attendeeRelationship")))
		{
			relationship = cursor.getInt(cursor.getColumnIndex("attendeeRelationship"));
		}
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee loaded: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  "
				+ relationship);
		syncState = 5;
	}

	/**
	 * rowId stays -1 here, so committing a copied attendee inserts a new row instead of replacing
	 * one.
	 */
	public SyncAttendee(SyncEntity entity)
	{
		copyFrom(entity);
		syncState = 6;
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee copied: " + rowId + "  " + name + "   " + email + "   " + type + "  " + status + "  "
				+ relationship);
	}

	@Override
	public String getKey()
	{
		// A null email yields the prefix followed by the text null, so every attendee without an
		// email shares one key.
		return "org.dmfs.sync.entities.calendar.SyncAttendee" + email;
	}

	@Override
	public String getParentId()
	{
		return null;
	}

	@Override
	public boolean isDefaultFlag(int flag)
	{
		return flag == 0;
	}

	@Override
	public boolean isUnchanged()
	{
		return false;
	}

	@Override
	public String getSyncId()
	{
		return null;
	}

	@Override
	public int getSyncState()
	{
		return syncState;
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		if (entity instanceof AttendeeEntity)
		{
			name = ((AttendeeEntity) entity).getName();
			email = ((AttendeeEntity) entity).getEmail();
			type = ((AttendeeEntity) entity).getType();
			status = ((AttendeeEntity) entity).getStatus();
			relationship = ((AttendeeEntity) entity).getRelationship();
			changed = true;
		}
	}

	public final boolean commit(SyncAttendeeOperation operation) throws IOException
	{
		// With attendee sync turned off, both flags stay set and nothing is queued, so a later
		// commit with sync on still applies them.
		if (!SyncAdapter.syncAttendees)
		{
			return false;
		}
		// The delete selects by rowId. For a copied attendee rowId is -1, so the operation falls
		// back to the batch index of its last added operation, or throws IOException if it has
		// none.
		if (pendingRemoval)
		{
			operation.setRowId(rowId);
			operation.buildDelete();
			operation.addToBatch();
			Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
			pendingRemoval = false;
			return true;
		}
		else if (changed)
		{
			ContentProviderOperation.Builder builder;
			// A new attendee needs only an insert. A loaded one is replaced by deleting its row
			// first, and buildDelete resets the operation's row id so the following buildInsert
			// does not throw.
			if (rowId == -1)
			{
				builder = operation.buildInsert();
			}
			else
			{
				operation.setRowId(rowId);
				operation.buildDelete();
				operation.addToBatch();
				builder = operation.buildInsert();
			}
			// These values are set after either branch, so every insert carries all five attendee
			// columns, including null ones.
			builder.withValue("attendeeEmail", email);
			builder.withValue("attendeeName", name);
			builder.withValue("attendeeRelationship", relationship);
			builder.withValue("attendeeStatus", status);
			builder.withValue("attendeeType", type);
			operation.addToBatch();
			Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "attendee committed");
			changed = false;
			return true;
		}
		return false;
	}

	public void markForRemoval()
	{
		Logger.debug("org.dmfs.sync.entities.calendar.SyncAttendee", "removing attendee " + email);
		pendingRemoval = true;
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public Integer getType()
	{
		return type;
	}

	@Override
	public Integer getStatus()
	{
		return status;
	}

	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Compares name, type and status in addition to the email key; relationship is not
		// compared here, so attendees differing only in relationship count as the same value.
		return isSameEntity(entity) && TextUtils.equals(((AttendeeEntity) entity).getName(), name)
				&& ((type != null && type.equals(((AttendeeEntity) entity).getType())) || (type == null && ((AttendeeEntity) entity).getType() == null))
				&& ((status != null && status.equals(((AttendeeEntity) entity).getStatus())) || (status == null && ((AttendeeEntity) entity).getStatus() == null));
	}

	@Override
	public boolean isSameEntity(SyncEntity entity)
	{
		return entity instanceof AttendeeEntity && getKey().equals(entity.getKey());
	}

	@Override
	public Integer getRelationship()
	{
		return relationship;
	}

	/**
	 * True for a pending markForRemoval and also for any attendee whose sync state is 4.
	 */
	public boolean needsRemoval()
	{
		return pendingRemoval || syncState == 4;
	}
}
