package org.dmfs.visit.entity;

import java.io.IOException;

import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.DavResponseException;
import org.dmfs.icalendaradapter.EventException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.sync.SyncException;
import org.dmfs.visit.VisitException;

/**
 * An item that the sync engine pairs and copies between the local and the remote side: an event,
 * a task or one of their fields.
 */
public interface SyncEntity
{
	/**
	 * The key that identifies the item on both sides.
	 */
	String getKey();


	String getParentId();


	boolean isDefaultFlag(int flag);


	String getSyncId();


	/**
	 * 1 in sync, 2 new, 3 changed, 4 deleted, 5 loaded, 6 created from the other side.
	 */
	int getSyncState();


	/**
	 * Copies the values of the other side's item into this one.
	 */
	void copyFrom(SyncEntity entity) throws IOException, DavException, DavResponseException, EventException, VisitException, MimeDirException,
		SyncException;


	boolean isSameValue(SyncEntity entity);


	boolean isSameEntity(SyncEntity entity);


	boolean isUnchanged();
}
