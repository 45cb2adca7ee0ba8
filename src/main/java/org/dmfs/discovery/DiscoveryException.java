package org.dmfs.discovery;

import org.dmfs.httpclient.exceptions.ProtocolException;

/**
 * This {@link Exception} is thrown to indicate a discovery error.
 * 
 */
public final class DiscoveryException extends ProtocolException
{

	/**
	 * Creates a new {@link DiscoveryException} with a message and an underlying cause.
	 * 
	 * @param message
	 *            The message.
	 * @param cause
	 *            The underlying cause.
	 */
	public DiscoveryException(String message, Throwable cause)
	{
		// Because this extends ProtocolException, handlers for ProtocolException also receive
		// discovery failures.
		super(message, cause);
	}
}
