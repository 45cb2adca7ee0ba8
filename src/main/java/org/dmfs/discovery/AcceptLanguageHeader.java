package org.dmfs.discovery;

import java.util.Locale;

import org.dmfs.httpclient.HttpRequest;
import org.dmfs.rest.client.json.JsonRequest;

/**
 * A {@link JsonRequest} that adds an <code>Accept-Language</code> header to the request if a locale is set.
 * 
 */
public final class AcceptLanguageHeader extends JsonRequest
{
	private final Locale locale;


	public AcceptLanguageHeader()
	{
		// The locale is always null, so applyHeaders never adds a header.
		this.locale = null;
	}


	@Override
	public final void applyHeaders(HttpRequest request)
	{
		if (locale != null)
		{
			if (locale.getCountry() != null && locale.getCountry().length() != 0)
			{
				// For language de and country AT this sends "de-AT, de;q=0.75, *;q=0.5": the exact
				// region first, then the bare language, then anything.
				request.setHeader(
					"Accept-Language",
					String.format("%1$s-%2$s, %1$s;q=0.75, *;q=0.5", locale.getLanguage(), locale.getCountry()));
			}
			else
			{
				request.setHeader("Accept-Language", String.format("%1$s, *;q=0.5", locale.getLanguage()));
			}
		}
	}
}
