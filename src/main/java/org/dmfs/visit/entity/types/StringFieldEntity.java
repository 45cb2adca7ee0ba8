package org.dmfs.visit.entity.types;

import org.dmfs.visit.entity.SyncEntity;

/**
 * A text field of an event or a task.
 */
public interface StringFieldEntity extends SyncEntity
{
	String getValue();
}
