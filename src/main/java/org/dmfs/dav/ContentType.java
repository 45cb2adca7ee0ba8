package org.dmfs.dav;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed content type like <code>text/calendar; charset=utf-8; component=VEVENT</code>. Names are case-insensitive.
 */
public final class ContentType
{
	public final String mimeType;
	private final Map<String, ContentTypeParameter> parameters = new HashMap<String, ContentTypeParameter>(4);


	/**
	 * @throws IllegalArgumentException
	 *             if the media type has no '/'.
	 */
	public ContentType(String contentType)
	{
		String[] parts = contentType.split(";");
		mimeType = parts[0].trim().toLowerCase(Locale.ENGLISH);
		if (mimeType.indexOf('/') <= 0)
		{
			throw new IllegalArgumentException("invalid content type " + contentType);
		}
		for (int i = 1; i < parts.length; ++i)
		{
			int eq = parts[i].indexOf('=');
			if (eq > 0)
			{
				String name = parts[i].substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
				String value = parts[i].substring(eq + 1).trim();
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length() - 1);
				}
				parameters.put(name, new ContentTypeParameter(name, value));
			}
		}
	}


	/**
	 * The parameter of that name, or null.
	 */
	public ContentTypeParameter getParameter(String name)
	{
		return parameters.get(name.toLowerCase(Locale.ENGLISH));
	}
}
