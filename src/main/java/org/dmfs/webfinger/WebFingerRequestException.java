package org.dmfs.webfinger;

/**
 * Thrown when the lookup can't be sent or the server refuses it.
 */
public class WebFingerRequestException extends Exception
{
	private static final long serialVersionUID = 1L;


	public WebFingerRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
