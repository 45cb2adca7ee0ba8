package org.dmfs.httpclient;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response.
 */
public interface ResponseEntity
{
	/**
	 * The content type, or null.
	 */
	public ContentType contentType();


	/**
	 * The content, or null.
	 */
	public InputStream contentStream() throws IOException;
}
