package org.dmfs.dav.webdav;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.StringObjectBuilder;

/**
 * Keys of WebDAV (RFC 4918) properties.
 */
public final class WebDavProperties
{
	private WebDavProperties()
	{
	}

	public final static String NAMESPACE = "DAV:";

	/**
	 * DAV:href, a URI.
	 */
	public final static DataKey HREF = DataKey.create(QualifiedName.get(NAMESPACE, "href"), ValueBuilders.ADDRESS);

	/**
	 * DAV:resourcetype, the set of the type element names.
	 */
	public final static DataKey RESOURCE_TYPE = DataKey.create(QualifiedName.get(NAMESPACE, "resourcetype"), ValueBuilders.ELEMENT_NAMES);

	/**
	 * DAV:supported-report-set, the set of the report names.
	 */
	public final static DataKey SUPPORTED_REPORT_SET = DataKey.create(QualifiedName.get(NAMESPACE, "supported-report-set"), ValueBuilders.REPORTS);

	/**
	 * DAV:displayname, a String.
	 */
	public final static DataKey DISPLAYNAME = DataKey.create(QualifiedName.get(NAMESPACE, "displayname"), StringObjectBuilder.INSTANCE);
}
