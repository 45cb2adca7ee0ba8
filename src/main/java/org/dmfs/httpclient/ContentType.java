/*
 * Holds a media type and its parameters, built directly or parsed from a header value; the media
 * type and parameter names are lower-cased so comparisons ignore case, and toString writes the
 * value back.
 */
package org.dmfs.httpclient;

import java.util.Locale;

/**
 * A content type: a media type and its parameters.
 */
public final class ContentType
{
	/**
	 * A parameter of a content type.
	 */
	public final static class Parameter
	{
		public final String name;
		public final String value;


		public Parameter(String name, String value)
		{
			// Lower-cased so charset() also finds "Charset"; values keep their case.
			this.name = name.toLowerCase(Locale.ENGLISH);
			this.value = value;
		}
	}

	private final String mediaType;
	private final Parameter[] parameters;


	public ContentType(String mediaType, Parameter... parameters)
	{
		this.mediaType = mediaType.trim().toLowerCase(Locale.ENGLISH);
		this.parameters = parameters;
	}


	/**
	 * Reads a content type header value like "text/xml; charset=utf-8".
	 */
	public static ContentType parse(String value)
	{
		// Example: "text/XML; Charset=\"UTF-8\"" gives media type "text/xml" and parameter
		// charset=UTF-8; a part without "=" gets an empty value.
		String[] parts = value.split(";");
		Parameter[] parameters = new Parameter[parts.length - 1];
		for (int i = 1; i < parts.length; ++i)
		{
			String[] pair = parts[i].split("=", 2);
			parameters[i - 1] = new Parameter(pair[0].trim(), pair.length > 1 ? pair[1].trim().replace("\"", "") : "");
		}
		return new ContentType(parts[0], parameters);
	}


	/**
	 * A charset parameter.
	 */
	public static Parameter charsetParameter(String charset)
	{
		return new Parameter("charset", charset);
	}


	public String mediaType()
	{
		return mediaType;
	}


	/**
	 * The charset, or null.
	 */
	public String charset()
	{
		return charset(null);
	}


	public String charset(String defaultCharset)
	{
		// The first charset parameter wins; defaultCharset is returned only when there is none.
		for (Parameter parameter : parameters)
		{
			if ("charset".equals(parameter.name))
			{
				return parameter.value;
			}
		}
		return defaultCharset;
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(mediaType);
		for (Parameter parameter : parameters)
		{
			// Values are written without quotes.
			result.append("; ").append(parameter.name).append('=').append(parameter.value);
		}
		return result.toString();
	}
}
