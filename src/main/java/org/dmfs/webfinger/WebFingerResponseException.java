package org.dmfs.webfinger;

/**
 * Thrown when the answer isn't a valid resource descriptor.
 */
public class WebFingerResponseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public WebFingerResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
