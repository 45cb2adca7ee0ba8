/*
 * Signals a 404 response with a fixed status, which callers read through getStatus.
 */
package org.dmfs.httpclient.exceptions;

/**
 * Thrown on a 404 Not Found.
 */
public class ResourceNotFoundException extends UnexpectedStatusException
{
	private static final long serialVersionUID = 1L;


	public ResourceNotFoundException(String message)
	{
		super(404, message);
	}
}
