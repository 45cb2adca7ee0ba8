package org.dmfs.dav.model;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of collection synchronization (RFC 6578).
 */
public final class SyncProperties
{
	private SyncProperties()
	{
	}

	/**
	 * DAV:sync-token, a String.
	 */
	public final static DataKey SYNC_TOKEN = DataKey.create(QualifiedName.get("DAV:", "sync-token"), StringObjectBuilder.INSTANCE);
}
