package org.dmfs.xmlobjects.pull;

/**
 * A document that can't be read: malformed XML, an unexpected element or a value that can't be built.
 */
public class ParserException extends Exception
{
	private static final long serialVersionUID = 1L;


	public ParserException(String message)
	{
		super(message);
	}


	public ParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
