/*
 * Builds a REPORT calendar-query request at depth 1 whose body lists the requested properties,
 * followed by the optional filter.
 */
package org.dmfs.dav.methods;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.dmfs.dav.filters.CalendarQueryFilter;

/**
 * REPORT calendar-query (RFC 4791) at depth 1.
 */
public class CalendarQueryRequest extends DavRequest
{
	private CalendarQueryFilter filter;


	public CalendarQueryRequest(URI uri)
	{
		super("REPORT", uri);
		setHeader("Depth", "1");
	}


	public void setFilter(CalendarQueryFilter filter)
	{
		this.filter = filter;
	}


	@Override
	protected HttpEntity createEntity()
	{
		// Binds the D and C prefixes, which writeProp and the filter classes use without declaring
		// them.
		StringBuilder body = new StringBuilder("<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">");
		writeProp(body);
		if (filter != null)
		{
			filter.write(body);
		}
		return xmlEntity(body.append("</C:calendar-query>").toString());
	}
}
