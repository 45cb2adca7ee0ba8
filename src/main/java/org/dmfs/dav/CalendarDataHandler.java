/*
 * Turns each multistatus response that carries calendar data into a parsed VCalendar and caches it
 * in the owner's prefetchedCalendars map under the response href, tagged with its etag. One
 * MimeDirParser held by the owner is created on the first call and given fresh input on each later
 * call, so all calls share that parser.
 */
package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpStatus;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.mimedir.MimeDirFactory;
import org.dmfs.mimedir.MimeDirParser;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.util.StringUtils;

final class CalendarDataHandler implements ResponseVisitor
{
	final CalDavClient owner;

	CalendarDataHandler(CalDavClient owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean handleResponse(PropertyResponse response)
	{
		try
		{
			TextProperty calendarData = (TextProperty) response.getProperty("calendar-data", "urn:ietf:params:xml:ns:caldav");
			TextProperty etagProp = (TextProperty) response.getProperty("getetag");
			// && binds tighter than ||, so the etag status test reads "neither 200 nor 0"; an etag
			// with status 404 skips the response, as does an href ending in "/".
			if (etagProp == null || calendarData == null || calendarData.isEmpty() || etagProp.getStatus() != HttpStatus.SC_OK && etagProp.getStatus() != 0
					|| response.getHref().toString().endsWith("/"))
			{
				// nothing to parse
				return true;
			}

			ByteArrayInputStream is = new ByteArrayInputStream(calendarData.getValue().getBytes());

			if (owner.icalParser == null)
			{
				owner.icalParser = new MimeDirParser(is, "UTF-8", 31);
			}
			else
			{
				owner.icalParser.setInput(is);
			}

			VCalendar calendar = null;
			try
			{
				// On a parse failure the stack trace is printed and calendar stays null, so
				// nothing is cached for this href.
				calendar = (VCalendar) MimeDirFactory.parse(owner.icalParser, 95);
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (MimeDirException e)
			{
				e.printStackTrace();
			}

			if (calendar != null)
			{
				String etag = etagProp.getValue();
				if (!TextUtils.isEmpty(etag))
				{
					calendar.setEtag(StringUtils.unquote(etag));
				}

				// A later response with the same href replaces the cached calendar.
				owner.prefetchedCalendars.put(response.getHref().toString(), calendar);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Reached after parsing and after a caught I/O exception, but not on the early return
		// above.
		response.release();

		return true;
	}
}
