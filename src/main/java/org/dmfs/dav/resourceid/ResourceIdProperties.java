/*
 * Defines the key for resource-id.
 */
package org.dmfs.dav.resourceid;

import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ChildValueBuilder;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of RFC 5842 bindings.
 */
public final class ResourceIdProperties
{
	private ResourceIdProperties()
	{
	}

	/**
	 * Uses the same element name as WebDavProperties.HREF but builds a String, not a URI.
	 * RESOURCE_ID uses it through ChildValueBuilder.
	 */
	private final static DataKey HREF_TEXT = new DataKey(WebDavProperties.HREF.name, StringObjectBuilder.INSTANCE, DataKey.DEFAULT);

	/**
	 * DAV:resource-id, the String of its href.
	 */
	public final static DataKey RESOURCE_ID = DataKey.create(QualifiedName.get("DAV:", "resource-id"), new ChildValueBuilder(HREF_TEXT));
}
