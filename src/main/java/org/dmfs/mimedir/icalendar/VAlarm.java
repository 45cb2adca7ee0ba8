package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirComponent;

/**
 * A VALARM component.
 */
public class VAlarm extends MimeDirComponent
{
	public VAlarm()
	{
		super("VALARM");
	}
}
