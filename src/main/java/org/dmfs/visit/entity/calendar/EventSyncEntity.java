package org.dmfs.visit.entity.calendar;

import java.util.Set;

import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;

/**
 * One event resource: all instances (master and overrides) stored under one href.
 */
public interface EventSyncEntity extends SyncEntity, MimeDirContext
{
	/**
	 * The instances of the resource ({@link ChildEntity}s).
	 */
	Set getChildSet();


	void setSyncData(String data);
}
