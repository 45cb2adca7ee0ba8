package org.dmfs.visit.entity.calendar;

import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;

/**
 * One instance of an event resource: the master event or an overridden instance, with its
 * fields, alarms and attendees as children.
 */
public interface ChildEntity extends SyncEntity, MimeDirContext
{
	String getUid();


	void setUid(String uid) throws MimeDirParseException;


	/**
	 * The time zone of the event, null for all-day events.
	 */
	String getTimezone();


	boolean hasRecurrenceId();


	/**
	 * The key of the resource, without a recurrence id.
	 */
	String getSource();


	/**
	 * Marks the item as in sync unless it has unsaved changes.
	 */
	void markPending();
}
