package org.dmfs.visit.entity.types;

import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;

/**
 * A task (one task or one overridden instance) with its fields as children.
 */
public interface SyncClassEntity extends SyncEntity, MimeDirContext
{
	/**
	 * The key of the master task, without a recurrence id.
	 */
	String getSource();


	boolean hasRecurrenceId();


	/**
	 * The time zone of the task, null for all-day tasks.
	 */
	String getTimezone();


	void setUid(String uid) throws MimeDirParseException;


	/**
	 * Marks the item as in sync unless it has unsaved changes.
	 */
	void markPending();
}
