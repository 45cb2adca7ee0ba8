package org.dmfs.dav.exceptions;

/**
 * Thrown for a WebDAV response that breaks the protocol.
 */
public class DavResponseException extends DavException
{
	public DavResponseException(String message)
	{
		super(message);
	}


	public DavResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
