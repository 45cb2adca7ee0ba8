/*
 * Parses a recurrence rule string into a map of part names to values and renders it back. The
 * constructor splits the rule at semicolons and upper-cases each part. It then checks the part
 * against the known names and isValid, and either stores it, throws in strict modes or drops it in
 * lax modes. X- extension parts are collected apart and appended after the loop. toString walks
 * PARTS for the known parts, then adds the extensions in the order they were read.
 */
package org.dmfs.rfc5545.recur;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dmfs.property.values.RfcMode;

/**
 * An RFC 5545 (or RFC 2445) recurrence rule. Strict modes reject every rule that breaks the RFC;
 * lax modes drop the parts they can not use and only need a valid FREQ. {@link #toString()} gives
 * the rule in upper case with FREQ first and the other parts in a fixed order.
 */
public final class RecurrenceRule
{
	/**
	 * The known parts in the order of {@link #toString()}.
	 */
	private final static List<String> PARTS = Arrays.asList("FREQ", "UNTIL", "COUNT", "INTERVAL", "BYSECOND", "BYMINUTE", "BYHOUR", "BYDAY", "BYMONTHDAY",
		"BYYEARDAY", "BYWEEKNO", "BYMONTH", "BYSETPOS", "WKST");

	private final static String DAY = "(SU|MO|TU|WE|TH|FR|SA)";

	/**
	 * Insertion-ordered, so the extension parts, added after the loop, come after every known
	 * part.
	 */
	private final Map<String, String> parts = new LinkedHashMap<String, String>();


	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRecurrenceRuleException
	{
		boolean strict = mode == RfcMode.RFC2445_STRICT || mode == RfcMode.RFC5545_STRICT;
		Map<String, String> extensions = new LinkedHashMap<String, String>();
		// The -1 limit keeps trailing empty strings, so "FREQ=DAILY;" yields a last empty part
		// that the strict check below lets through.
		for (String part : rule.split(";", -1))
		{
			part = part.trim().toUpperCase(Locale.ENGLISH);
			int eq = part.indexOf('=');
			String name = eq > 0 ? part.substring(0, eq).trim() : part;
			String value = eq > 0 ? part.substring(eq + 1).trim() : null;
			String error = null;
			if (value == null || value.length() == 0)
			{
				error = "empty or incomplete part '" + part + "'";
			}
			else if (name.startsWith("X-"))
			{
				extensions.put(name, value);
				continue;
			}
			else if (!PARTS.contains(name))
			{
				error = "unknown part '" + part + "'";
			}
			else if (parts.containsKey(name))
			{
				error = "duplicate part '" + part + "'";
			}
			else if (!isValid(name, value, mode == RfcMode.RFC2445_STRICT || mode == RfcMode.RFC2445_LAX ? 59 : 60))
			{
				error = "invalid value in '" + part + "'";
			}
			else if (parts.containsKey(name.equals("COUNT") ? "UNTIL" : name.equals("UNTIL") ? "COUNT" : ""))
			{
				error = "COUNT and UNTIL in one rule";
			}
			if (error == null)
			{
				parts.put(name, value);
			}
			else if (strict && !(part.length() == 0 && !parts.isEmpty()))
			{
				throw new InvalidRecurrenceRuleException(error + " in rule '" + rule + "'");
			}
		}
		// FREQ is required in every mode, lax ones included.
		if (!parts.containsKey("FREQ"))
		{
			throw new InvalidRecurrenceRuleException("missing FREQ in rule '" + rule + "'");
		}
		parts.putAll(extensions);
	}


	private static boolean isValid(String name, String value, int maxSecond)
	{
		if (name.equals("FREQ"))
		{
			return value.matches("SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY");
		}
		if (name.equals("UNTIL"))
		{
			return value.matches("\\d{8}(T\\d{6}Z?)?");
		}
		if (name.equals("WKST"))
		{
			return value.matches(DAY);
		}
		if (name.equals("BYDAY"))
		{
			return value.matches("([+-]?([1-9]|[1-4]\\d|5[0-3])?" + DAY + ",)*([+-]?([1-9]|[1-4]\\d|5[0-3])?" + DAY + ")");
		}
		int min = 1, max;
		boolean signed = true;
		if (name.equals("COUNT") || name.equals("INTERVAL"))
		{
			max = Integer.MAX_VALUE;
			signed = false;
			if (value.contains(","))
			{
				return false;
			}
		}
		else if (name.equals("BYSECOND") || name.equals("BYMINUTE") || name.equals("BYHOUR"))
		{
			min = 0;
			max = name.equals("BYSECOND") ? maxSecond : name.equals("BYMINUTE") ? 59 : 23;
			signed = false;
		}
		else if (name.equals("BYMONTH"))
		{
			max = 12;
			signed = false;
		}
		else
		{
			max = name.equals("BYMONTHDAY") ? 31 : name.equals("BYWEEKNO") ? 53 : 366;
		}
		// Each item must be 1 to 9 digits, signed only where allowed, which keeps parseInt in int
		// range; the magnitude is then checked, so BYMONTHDAY=-31 passes while 0 or 32 fails.
		for (String item : value.split(",", -1))
		{
			if (!item.matches(signed ? "[+-]?\\d{1,9}" : "\\+?\\d{1,9}"))
			{
				return false;
			}
			int n = Math.abs(Integer.parseInt(item.replace("+", "")));
			if (n < min || n > max)
			{
				return false;
			}
		}
		return true;
	}


	public String getUntil()
	{
		return parts.get("UNTIL");
	}


	/**
	 * Sets the UNTIL part (a DATE or DATE-TIME value) or removes it if until is null.
	 */
	public void setUntil(String until)
	{
		if (until == null)
		{
			parts.remove("UNTIL");
		}
		else
		{
			parts.put("UNTIL", until);
		}
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(64);
		for (String name : PARTS)
		{
			if (parts.containsKey(name))
			{
				result.append(result.length() == 0 ? "" : ";").append(name).append('=').append(parts.get(name));
			}
		}
		// This pass emits only the X- extension parts.
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			if (!PARTS.contains(part.getKey()))
			{
				result.append(';').append(part.getKey()).append('=').append(part.getValue());
			}
		}
		return result.toString();
	}
}
