package org.dmfs.dav.methods;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * REPORT sync-collection (RFC 6578) at sync-level 1.
 */
public class SyncCollectionRequest extends DavRequest
{
	private String syncToken = "";
	private int limit;
	private String newSyncToken;


	public SyncCollectionRequest(URI uri)
	{
		super("REPORT", uri);
		setHeader("Depth", "0");
	}


	/**
	 * Asks for a minimal answer.
	 */
	public void setMinimal()
	{
		setHeader("Prefer", "return=minimal");
		setHeader("Brief", "t");
	}


	/**
	 * Limits the number of results, 0 for no limit.
	 */
	public void setLimit(int limit)
	{
		this.limit = limit;
	}


	/**
	 * Sets the token to send, empty for an initial sync.
	 */
	public void setSyncToken(String token)
	{
		syncToken = token == null ? "" : token;
	}


	@Override
	public void setResponseSyncToken(String token)
	{
		newSyncToken = token;
	}


	/**
	 * The new sync-token from the response.
	 */
	public String getSyncToken()
	{
		return newSyncToken;
	}


	@Override
	protected HttpEntity createEntity()
	{
		StringBuilder body = new StringBuilder("<D:sync-collection xmlns:D=\"DAV:\"><D:sync-token>").append(escape(syncToken)).append(
			"</D:sync-token><D:sync-level>1</D:sync-level>");
		if (limit > 0)
		{
			body.append("<D:limit><D:nresults>").append(limit).append("</D:nresults></D:limit>");
		}
		writeProp(body);
		return xmlEntity(body.append("</D:sync-collection>").toString());
	}
}
