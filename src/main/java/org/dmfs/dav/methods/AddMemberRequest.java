package org.dmfs.dav.methods;

import java.net.URI;

/**
 * POST: Adds a member to a collection by POST to its add-member URI.
 */
public class AddMemberRequest extends DavRequest
{
	public AddMemberRequest(URI uri)
	{
		super("POST", uri);
	}
}
