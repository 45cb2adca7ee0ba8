package org.dmfs.dav.reports;

import org.dmfs.xml.QualifiedName;

/**
 * Names of WebDAV reports.
 */
public final class Reports
{
	private Reports()
	{
	}

	/**
	 * The sync-collection report (RFC 6578).
	 */
	public final static QualifiedName SYNC_COLLECTION = QualifiedName.get("DAV:", "sync-collection");
}
