package org.dmfs.dav;

/**
 * The href and ETag of a newly created resource.
 */
public class CreateResult
{
	public String href;
	public String etag;
}
