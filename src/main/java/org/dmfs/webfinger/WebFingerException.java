package org.dmfs.webfinger;

/**
 * Thrown when the lookup fails.
 */
public class WebFingerException extends Exception
{
	private static final long serialVersionUID = 1L;


	public WebFingerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
