/*
 * Serializes a VCalendar once, in the constructor, into UTF-8 bytes typed as text/calendar. Every
 * later read serves those same bytes, which is why the entity can report a fixed length and be
 * sent more than once.
 */
package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.dmfs.mimedir.icalendar.VCalendar;

/**
 * A repeatable request entity of a {@link VCalendar} in UTF-8.
 */
public class CalendarRequestEntity extends AbstractHttpEntity
{
	private final byte[] content;


	public CalendarRequestEntity(VCalendar calendar)
	{
		try
		{
			content = calendar.toString().getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
		setContentType("text/calendar; charset=utf-8");
	}


	@Override
	public boolean isRepeatable()
	{
		return true;
	}


	@Override
	public long getContentLength()
	{
		return content.length;
	}


	@Override
	public InputStream getContent()
	{
		return new ByteArrayInputStream(content);
	}


	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		out.write(content);
	}


	@Override
	public boolean isStreaming()
	{
		return false;
	}
}
