package org.dmfs.httpclient.exceptions;

import org.dmfs.exceptions.http.ResponseException;

/**
 * Thrown when a request can't be sent the way the protocol wants it.
 */
public class ProtocolError extends ResponseException
{
	private static final long serialVersionUID = 1L;


	public ProtocolError(String message)
	{
		super(message);
	}


	public ProtocolError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
