package org.dmfs.dav.privileges;

import org.dmfs.dav.webdav.ValueBuilders;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;

/**
 * Keys of privilege properties.
 */
public final class PrivilegeProperties
{
	private PrivilegeProperties()
	{
	}

	/**
	 * DAV:supported-privilege-set, a Set of privilege QualifiedNames.
	 */
	public final static DataKey SUPPORTED_PRIVILEGES = DataKey.create(QualifiedName.get("DAV:", "supported-privilege-set"), ValueBuilders.PRIVILEGES);
}
