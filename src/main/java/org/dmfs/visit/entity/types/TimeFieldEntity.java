package org.dmfs.visit.entity.types;

import android.text.format.Time;

import org.dmfs.visit.entity.SyncEntity;

/**
 * A time field of an event or a task.
 */
public interface TimeFieldEntity extends SyncEntity
{
	Time getValue();
}
