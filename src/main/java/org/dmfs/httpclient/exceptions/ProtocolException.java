package org.dmfs.httpclient.exceptions;

/**
 * Thrown when a response breaks the protocol.
 */
public class ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ProtocolException(String message)
	{
		super(message);
	}


	public ProtocolException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
