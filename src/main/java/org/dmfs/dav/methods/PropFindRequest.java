/*
 * Builds a PROPFIND whose XML body puts whatever writeProp adds inside a DAV: propfind element.
 * The constructor starts the Depth header at 0, and setDepth can change it.
 */
package org.dmfs.dav.methods;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * PROPFIND of the added properties.
 */
public class PropFindRequest extends DavRequest
{
	public PropFindRequest(URI uri)
	{
		super("PROPFIND", uri);
		setDepth(0);
	}


	public void setDepth(int depth)
	{
		setHeader("Depth", String.valueOf(depth));
	}


	@Override
	protected HttpEntity createEntity()
	{
		StringBuilder body = new StringBuilder("<D:propfind xmlns:D=\"DAV:\">");
		writeProp(body);
		return xmlEntity(body.append("</D:propfind>").toString());
	}
}
