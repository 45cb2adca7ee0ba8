/*
 * Records resources from a calendar-query result. For each response, it stores the href with its
 * unquoted ETag in the owning client's href-to-ETag map and adds it to the owner's changed hrefs.
 * Both collections are shared with that client.
 */
package org.dmfs.dav;

import org.apache.http.HttpStatus;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.util.StringUtils;

/**
 * Collects the hrefs and ETags of a calendar-query result, leaving out the collection itself.
 */
final class CalendarQueryResponseHandler implements ResponseVisitor
{
	final CalDavClient owner;
	private final String calendarPath;


	CalendarQueryResponseHandler(CalDavClient owner, String calendarPath)
	{
		this.owner = owner;
		this.calendarPath = calendarPath;
	}


	@Override
	public boolean handleResponse(PropertyResponse response)
	{
		String path = response.getHref().getPath();
		Property etag = response.getProperty("getetag");
		// A response is left unrecorded if it is the collection's own path, has a missing or empty
		// ETag, or has any status other than 0 or 200.
		if (!path.equals(calendarPath) && etag instanceof TextProperty && !((TextProperty) etag).isEmpty()
			&& (response.getStatus() == 0 || response.getStatus() == HttpStatus.SC_OK))
		{
			String href = response.getHref().toString();
			owner.hrefToEtag.put(href, StringUtils.unquote(((TextProperty) etag).getValue()));
			owner.changedHrefs.add(href);
		}
		return true;
	}
}
