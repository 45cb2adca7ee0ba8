package org.dmfs.dav.exceptions;

/**
 * Base of the checked exceptions of the DAV client.
 */
public class DavException extends Exception
{
	private static final long serialVersionUID = 1L;


	public DavException(String message)
	{
		super(message);
	}


	public DavException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
