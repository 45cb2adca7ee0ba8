package org.dmfs.calendarsync;

import org.dmfs.contacts.ContactBatch;

/**
 * The local store of the events of a calendar: it reads event rows and their reminders, attendees and extended properties and hands out the writers for
 * them.
 */
public interface EventStore
{
	/**
	 * Returns a writer for the reminders of the event with the given id (-1 if the event is inserted in the same batch).
	 */
	SyncAlarmOperation getReminderOperation(long eventId, ContactBatch batch);


	/**
	 * Returns a writer for the attendees of the event with the given id (-1 if the event is inserted in the same batch).
	 */
	SyncAttendeeOperation getAttendeeOperation(long eventId, ContactBatch batch);


	/**
	 * Returns an editor for the event row with the given id.
	 */
	EventEditor getById(long eventId);


	/**
	 * Returns an editor for an event that is known by its source only.
	 */
	EventEditor getByName(String source);


	/**
	 * Passes the full row of the event with the given id to {@link CursorListener#onRowLoaded(android.database.Cursor)}.
	 */
	boolean loadById(long eventId, CursorListener listener);


	/**
	 * Passes the full rows of the events with the given uid to {@link CursorListener#onRowLoaded(android.database.Cursor)}.
	 */
	boolean readByName(String uid, CursorListener listener);


	/**
	 * Passes the reminder rows of an event to the reader.
	 */
	void readReminders(long eventId, ReminderReader reader);


	/**
	 * Passes the attendee rows of an event to the reader.
	 */
	void readAttendees(long eventId, AttendeeReader reader);


	/**
	 * Passes the extended property rows of an event to the reader.
	 */
	void readExtendedProperties(long eventId, ExtendedPropertyReader reader);


	/**
	 * Returns whether the event with the given uid has rows that are changed or deleted locally.
	 */
	boolean hasLocalChanges(String uid);
}
