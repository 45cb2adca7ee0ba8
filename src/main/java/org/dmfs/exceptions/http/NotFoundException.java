package org.dmfs.exceptions.http;

/**
 * Nothing was found for a request.
 */
public class NotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
}
