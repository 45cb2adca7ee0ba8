package org.dmfs.visit.entity.calendar;

import java.util.Set;

import org.dmfs.visit.MimeDirContext;
import org.dmfs.visit.entity.SyncEntity;

/**
 * An event resource: all instances (master and overridden instances) stored under one href, as {@link ChildEntity} children.
 */
public interface EventSyncEntity extends SyncEntity, MimeDirContext
{
	/**
	 * The instances of the resource.
	 */
	Set getChildSet();


	/**
	 * Sets the sync data of all instances.
	 */
	void setSyncData(String syncData);
}
