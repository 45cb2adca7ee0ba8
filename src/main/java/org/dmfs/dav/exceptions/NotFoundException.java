package org.dmfs.dav.exceptions;

/**
 * Thrown when a collection or resource does not exist on the server (404).
 */
public class NotFoundException extends DavException
{
	private static final long serialVersionUID = 1L;


	public NotFoundException(String message)
	{
		super(message);
	}
}
