package org.dmfs.visit.entity.types;

import org.dmfs.visit.entity.SyncEntity;

/**
 * An attendee of an event, with the values of the calendar provider's attendee columns.
 */
public interface AttendeeEntity extends SyncEntity
{
	String getEmail();


	String getName();


	Integer getType();


	Integer getStatus();


	Integer getRelationship();
}
