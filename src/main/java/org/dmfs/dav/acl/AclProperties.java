package org.dmfs.dav.acl;

import org.dmfs.dav.webdav.ValueBuilders;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;

/**
 * Keys of WebDAV ACL (RFC 3744) properties.
 */
public final class AclProperties
{
	private AclProperties()
	{
	}

	/**
	 * DAV:current-user-privilege-set, a Set of privilege QualifiedNames.
	 */
	public final static DataKey CURRENT_USER_PRIVILEGE_SET = DataKey.create(QualifiedName.get("DAV:", "current-user-privilege-set"), ValueBuilders.PRIVILEGES);

	/**
	 * Same as {@link #CURRENT_USER_PRIVILEGE_SET}.
	 */
	public final static DataKey CURRENT_PRIVILEGES = CURRENT_USER_PRIVILEGE_SET;
}
