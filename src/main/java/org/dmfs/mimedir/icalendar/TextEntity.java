package org.dmfs.mimedir.icalendar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * A property with a single text value. Values of the TEXT properties (SUMMARY, DESCRIPTION, …) are
 * escaped as RFC 5545 3.3.11 says; the values of other properties (URIs, numbers, enumerations,
 * durations, unknown properties) are kept as they are.
 */
public class TextEntity extends VCalendarEntity
{
	private final static Set<String> TEXT = new HashSet<String>(Arrays.asList("SUMMARY", "DESCRIPTION", "LOCATION", "COMMENT", "CONTACT", "RESOURCES",
		"UID"));


	TextEntity(String group, String name)
	{
		super(group, name);
	}


	public String getText()
	{
		if (!TEXT.contains(getName()))
		{
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				result.append(c == 'n' || c == 'N' ? '\n' : c);
			}
			else
			{
				result.append(c);
			}
		}
		return result.toString();
	}


	@Override
	void setValue(Object text) throws MimeDirParseException
	{
		String s = String.valueOf(text);
		value = TEXT.contains(getName()) ? s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n") : s;
	}
}
