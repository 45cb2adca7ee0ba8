package org.dmfs.visit.entity.types;

import org.dmfs.visit.entity.SyncEntity;

/**
 * A boolean field of an event or a task.
 */
public interface BooleanFieldEntity extends SyncEntity
{
	boolean getValue();
}
