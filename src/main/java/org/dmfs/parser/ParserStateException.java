package org.dmfs.parser;

import org.dmfs.xmlobjects.pull.ParserException;

/**
 * Thrown when a parser is used in a state that does not allow the call.
 */
public class ParserStateException extends ParserException
{
	private static final long serialVersionUID = 1L;


	public ParserStateException(String message)
	{
		super(message);
	}
}
