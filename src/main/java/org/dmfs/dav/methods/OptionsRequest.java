/*
 * Sends OPTIONS and reads capabilities from the stored response headers, so its queries only mean
 * something after the request has run.
 */
package org.dmfs.dav.methods;

import java.net.URI;

/**
 * OPTIONS: the DAV capabilities and allowed methods of a resource.
 */
public class OptionsRequest extends DavRequest
{
	public OptionsRequest(URI uri)
	{
		super("OPTIONS", uri);
	}


	public boolean lacksDavHeader()
	{
		return getHeaders("DAV").isEmpty();
	}


	public boolean hasDavCapability(String capability)
	{
		return tokens(getHeaders("DAV")).contains(capability);
	}


	public boolean allowsMethod(String method)
	{
		// Header values are split on commas and trimmed; method names match case-insensitively,
		// while DAV capabilities match exactly.
		for (String token : tokens(getHeaders("Allow")))
		{
			if (token.equalsIgnoreCase(method))
			{
				return true;
			}
		}
		return false;
	}
}
