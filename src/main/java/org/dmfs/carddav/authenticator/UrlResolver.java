package org.dmfs.carddav.authenticator;

import android.content.Context;

import com.dorrinia.connect.sync.R;

/**
 * Turns the name of a known service that the user typed into the URL of its server (string array <code>setup_known_servers</code>, entries
 * <code>name|url</code>).
 */
public enum UrlResolver
{
	INSTANCE;

	/**
	 * Returns the server URL of the entered service name, or <code>null</code> if the name is no known service.
	 */
	public String resolveUrl(Context context, String entered)
	{
		for (String entry : context.getResources().getStringArray(R.array.setup_known_servers))
		{
			int bar = entry.indexOf('|');
			if (bar > 0 && entry.substring(0, bar).equalsIgnoreCase(entered))
			{
				return entry.substring(bar + 1);
			}
		}
		return null;
	}
}
