/*
 * Builds a REPORT calendar-multiget request at depth 1 that names each resource to fetch by href,
 * after the requested properties.
 */
package org.dmfs.dav.methods;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;

/**
 * REPORT calendar-multiget (RFC 4791) of the given hrefs.
 */
public class MultigetRequest extends DavRequest
{
	private List<String> hrefs = new ArrayList<String>();


	public MultigetRequest(URI uri)
	{
		super("REPORT", uri);
		setHeader("Depth", "1");
	}


	public void setHrefs(List<String> hrefs)
	{
		this.hrefs = hrefs;
	}


	@Override
	protected HttpEntity createEntity()
	{
		StringBuilder body = new StringBuilder("<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">");
		writeProp(body);
		for (String href : hrefs)
		{
			URI uri = URI.create(href);
			// An absolute href is cut to its raw path, so a URI with scheme and host becomes e.g.
			// /cal/a.ics; a relative href is kept as given, and both are XML-escaped.
			body.append("<D:href>").append(escape(uri.isAbsolute() ? uri.getRawPath() : href)).append("</D:href>");
		}
		return xmlEntity(body.append("</C:calendar-multiget>").toString());
	}
}
