package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * Base of all iCalendar properties. The class of a property follows from its name.
 */
public class VCalendarEntity extends MimeDirEntity
{
	private final static Set<String> DATE_TIME = new HashSet<String>(Arrays.asList("DTSTART", "DTEND", "DUE", "RECURRENCE-ID", "CREATED", "COMPLETED",
		"LAST-MODIFIED", "DTSTAMP"));

	private final static Set<String> DATE_TIME_LIST = new HashSet<String>(Arrays.asList("EXDATE", "RDATE"));

	private final static Set<String> RULES = new HashSet<String>(Arrays.asList("RRULE", "EXRULE"));


	protected VCalendarEntity(String group, String name)
	{
		super(group, name);
	}


	/**
	 * Returns an empty property of the class that the name calls for.
	 */
	public static VCalendarEntity forName(String group, String name)
	{
		VCalendarEntity entity = new TextEntity(group, name);
		if (DATE_TIME.contains(entity.getName()))
		{
			return new DateTimeEntity(group, name);
		}
		if (DATE_TIME_LIST.contains(entity.getName()))
		{
			return new DateTimeListEntity(group, name);
		}
		if (RULES.contains(entity.getName()))
		{
			return new UnescapedTextEntity(group, name);
		}
		return entity;
	}


	/**
	 * Sets the value from its object form (String, Time or List of Time, depending on the class).
	 */
	void setValue(Object value) throws MimeDirParseException
	{
		this.value = String.valueOf(value);
	}
}
