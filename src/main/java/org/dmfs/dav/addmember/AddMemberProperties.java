package org.dmfs.dav.addmember;

import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildValueBuilder;

/**
 * Keys of RFC 5995 POST to add members.
 */
public final class AddMemberProperties
{
	private AddMemberProperties()
	{
	}

	/**
	 * DAV:add-member, the URI to POST new members to.
	 */
	public final static DataKey ADD_MEMBER = DataKey.create(QualifiedName.get("DAV:", "add-member"), new ChildValueBuilder(WebDavProperties.HREF));
}
