package org.dmfs.dav.methods;

import java.net.URI;

/**
 * PUT of a resource, optionally conditional.
 */
public class PutRequest extends DavRequest
{
	public PutRequest(URI uri)
	{
		super("PUT", uri);
	}


	/**
	 * Lets the PUT only create a new resource.
	 */
	public void setIfNoneMatch()
	{
		setHeader("If-None-Match", "*");
	}


	/**
	 * Lets the PUT only replace the version with the given ETag (sent quoted).
	 */
	public void setIfMatch(String etag)
	{
		setHeader("If-Match", etag.startsWith("\"") || etag.startsWith("W/") ? etag : "\"" + etag + "\"");
	}


	public void setIfMatchUnquoted(String etag)
	{
		setHeader("If-Match", etag);
	}
}
