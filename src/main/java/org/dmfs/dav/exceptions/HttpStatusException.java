package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * Thrown when a request failed with an unexpected HTTP status.
 */
public class HttpStatusException extends IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The HTTP status code of the failed request.
	 */
	public final int status;

	/**
	 * Same as {@link #status}.
	 */
	public final int statusCode;


	public HttpStatusException(int status, String method, String message)
	{
		super(method + " failed with status " + status + " " + message);
		this.status = status;
		this.statusCode = status;
	}
}
