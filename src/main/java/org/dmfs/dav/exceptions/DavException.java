package org.dmfs.dav.exceptions;

/**
 * Base of the checked WebDAV errors. Not an IOException.
 */
public class DavException extends Exception
{
	public DavException(String message)
	{
		super(message);
	}


	public DavException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
