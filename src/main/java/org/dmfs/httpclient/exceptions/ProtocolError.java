package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a request can't be sent the way the protocol wants it.
 */
public class ProtocolError extends Exception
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
