package org.dmfs.dav.methods;

import java.net.URI;

/**
 * GET: Fetches a resource.
 */
public class GetRequest extends DavRequest
{
	public GetRequest(URI uri)
	{
		super("GET", uri);
	}
}
