package org.dmfs.oauth2.errors;

/**
 * Thrown when the answer of an OAuth2 service can't be understood.
 */
public class OAuth2ResponseException extends Exception
{
	private static final long serialVersionUID = 1L;


	public OAuth2ResponseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
