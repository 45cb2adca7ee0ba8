package org.dmfs.oauth2.errors;

/**
 * Thrown when an OAuth2 service answers with an error, such as invalid_grant.
 */
public class OAuth2ProtocolException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String error;


	public OAuth2ProtocolException(String error, String description)
	{
		super(description == null ? error : error + ": " + description);
		this.error = error;
	}


	/**
	 * Returns the OAuth2 error code.
	 */
	public String getError()
	{
		return error;
	}
}
