package org.dmfs.exceptions.http;

/**
 * Thrown when a resource does not exist (404).
 */
public class NotFoundException extends ResponseException
{
	private static final long serialVersionUID = 1L;


	public NotFoundException()
	{
		super("not found");
	}
}
