package org.dmfs.dav.methods;

import java.net.URI;

/**
 * DELETE: Deletes a resource.
 */
public class DeleteRequest extends DavRequest
{
	public DeleteRequest(URI uri)
	{
		super("DELETE", uri);
	}
}
