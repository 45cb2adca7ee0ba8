package org.dmfs.visit.entity.types;

import java.util.List;

import org.dmfs.visit.entity.SyncEntity;

/**
 * A list field (of Time) of an event or a task.
 */
public interface ListFieldEntity extends SyncEntity
{
	List getValue();
}
