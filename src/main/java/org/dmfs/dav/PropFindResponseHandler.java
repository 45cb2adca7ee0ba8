/*
 * Filters each response of a depth 1 PROPFIND. For each resource that qualifies, it records the
 * href with its unquoted ETag in the owning client's href-to-ETag map and adds it to the owner's
 * changed hrefs. It returns true for every response, whether recorded or not.
 */
package org.dmfs.dav;

import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.util.StringUtils;

/**
 * Collects the hrefs and ETags of the calendar resources of a depth 1 PROPFIND that hold the wanted component, leaving out the collection itself.
 */
final class PropFindResponseHandler implements ResponseVisitor
{
	final CalDavClient owner;
	private final String calendarPath;
	private final String component;


	PropFindResponseHandler(CalDavClient owner, String calendarPath, String component)
	{
		this.owner = owner;
		this.calendarPath = calendarPath;
		this.component = component;
	}


	@Override
	public boolean handleResponse(PropertyResponse response)
	{
		String path = response.getHref().getPath();
		Property etag = response.getProperty("getetag");
		if (path.equals(calendarPath) || !(etag instanceof TextProperty) || ((TextProperty) etag).isEmpty())
		{
			return true;
		}
		Property type = response.getProperty("getcontenttype");
		if (type instanceof TextProperty)
		{
			try
			{
				ContentType contentType = new ContentType(((TextProperty) type).getValue());
				ContentTypeParameter componentParam = contentType.getParameter("component");
				// ContentType lowercases the MIME type, so letter case does not matter here. A
				// resource is skipped if it is not text/calendar or if it names a different
				// component, for example component=VTODO when VEVENT is wanted. A missing
				// component parameter, a missing content type or an unparseable one all let the
				// resource through.
				if (!"text/calendar".equals(contentType.mimeType) || componentParam != null && !component.equalsIgnoreCase(componentParam.value))
				{
					return true;
				}
			}
			catch (IllegalArgumentException e)
			{
				// no valid content type, take the resource
			}
		}
		String href = response.getHref().toString();
		owner.hrefToEtag.put(href, StringUtils.unquote(((TextProperty) etag).getValue()));
		owner.changedHrefs.add(href);
		return true;
	}
}
