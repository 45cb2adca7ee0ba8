package org.dmfs.mimedir.icalendar;

/**
 * A property whose value is used as it stands on the wire (RRULE, EXRULE).
 */
public class UnescapedTextEntity extends VCalendarEntity
{
	UnescapedTextEntity(String group, String name)
	{
		super(group, name);
	}


	public String getUnescapedText()
	{
		return value;
	}
}
