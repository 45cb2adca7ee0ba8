package org.dmfs.visit.entity.types;

import org.dmfs.visit.entity.SyncEntity;

/**
 * An integer field of an event or a task.
 */
public interface IntFieldEntity extends SyncEntity
{
	int getValue();
}
