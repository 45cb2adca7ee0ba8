package org.dmfs.mimedir;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One content line (property) of a MIME-DIR component: an optional group, a name, parameters and
 * the raw value as it stands on the wire.
 */
public class MimeDirEntity
{
	private final String group;
	private final String name;

	/**
	 * Parameters by upper case name; the values are kept in their wire form (with quotes) so
	 * that they are written back as they were read.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	protected String value = "";


	public MimeDirEntity(String group, String name)
	{
		this.group = group == null || group.length() == 0 ? null : group;
		this.name = name.toUpperCase(Locale.ENGLISH);
	}


	public String getName()
	{
		return name;
	}


	/**
	 * Returns the value of the given parameter without surrounding quotes, or null.
	 */
	public String getParameter(String name)
	{
		String raw = parameters.get(name.toUpperCase(Locale.ENGLISH));
		if (raw != null && raw.length() > 1 && raw.charAt(0) == '"' && raw.charAt(raw.length() - 1) == '"' && raw.indexOf("\",\"") < 0)
		{
			return raw.substring(1, raw.length() - 1);
		}
		return raw;
	}


	/**
	 * Sets a parameter (quoted when it holds ':', ';' or ','), or removes it when value is null.
	 */
	public void setParameter(String name, String value)
	{
		name = name.toUpperCase(Locale.ENGLISH);
		if (value == null)
		{
			parameters.remove(name);
		}
		else
		{
			parameters.put(name, value.matches(".*[:;,].*") ? "\"" + value.replace("\"", "") + "\"" : value);
		}
	}


	/**
	 * Stores a parameter in its wire form, used by the parser.
	 */
	void setRawParameter(String name, String raw)
	{
		parameters.put(name.toUpperCase(Locale.ENGLISH), raw);
	}


	void setRawValue(String value)
	{
		this.value = value;
	}


	/**
	 * Appends this content line, folded at 75 octets and ended by CRLF.
	 */
	void write(StringBuilder out)
	{
		StringBuilder line = new StringBuilder(name.length() + value.length() + 16);
		if (group != null)
		{
			line.append(group).append('.');
		}
		line.append(name);
		for (Map.Entry<String, String> p : parameters.entrySet())
		{
			line.append(';').append(p.getKey()).append('=').append(p.getValue());
		}
		line.append(':').append(value);

		int octets = 0;
		for (int i = 0; i < line.length(); ++i)
		{
			int cp = line.codePointAt(i);
			int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
			if (octets + size > 75)
			{
				out.append("\r\n ");
				octets = 1;
			}
			out.appendCodePoint(cp);
			octets += size;
			if (Character.isSupplementaryCodePoint(cp))
			{
				++i;
			}
		}
		out.append("\r\n");
	}
}
