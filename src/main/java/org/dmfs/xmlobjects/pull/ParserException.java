package org.dmfs.xmlobjects.pull;

/**
 * Thrown when an XML document is well formed but does not describe what the parser expects.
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
