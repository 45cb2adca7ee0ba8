package org.dmfs.visit.entity.types;

import org.dmfs.visit.entity.SyncEntity;

/**
 * A reminder of an event.
 */
public interface AlarmEntity extends SyncEntity
{
	/**
	 * The reminder method of the calendar provider (1 alert, 2 email).
	 */
	int getMethod();


	/**
	 * Minutes before the start of the event.
	 */
	int getMinutes();
}
