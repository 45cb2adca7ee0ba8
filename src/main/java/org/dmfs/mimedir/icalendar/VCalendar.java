package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirComponent;

/**
 * A VCALENDAR component, the content of one calendar resource, with the ETag of the resource.
 */
public class VCalendar extends MimeDirComponent
{
	private String etag;


	public VCalendar()
	{
		super("VCALENDAR");
	}


	public String getEtag()
	{
		return etag;
	}


	public void setEtag(String etag)
	{
		this.etag = etag;
	}
}
