/*
 * Checked exception for a value the serializer can't write, with a message and optionally the
 * cause it wraps.
 */
package org.dmfs.xmlobjects.serializer;

/**
 * A value that can't be written.
 */
public class SerializerException extends Exception
{
	private static final long serialVersionUID = 1L;


	public SerializerException(String message)
	{
		super(message);
	}


	public SerializerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
