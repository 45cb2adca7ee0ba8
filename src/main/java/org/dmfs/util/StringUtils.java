package org.dmfs.util;

/**
 * String helpers.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}


	/**
	 * Takes the surrounding double quotes off a string, e.g. an ETag. Null and unquoted strings are returned as they are.
	 */
	public static String unquote(String value)
	{
		if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
		{
			return value.substring(1, value.length() - 1);
		}
		return value;
	}


	/**
	 * Joins the string forms of the items with the separator.
	 */
	public static String join(String separator, Iterable<?> items)
	{
		StringBuilder result = new StringBuilder();
		for (Object item : items)
		{
			if (result.length() > 0)
			{
				result.append(separator);
			}
			result.append(item);
		}
		return result.toString();
	}


	public static String join(String separator, Object[] items)
	{
		return join(separator, java.util.Arrays.asList(items));
	}
}
