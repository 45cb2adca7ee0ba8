package org.dmfs.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The body of a request.
 */
public interface RequestEntity
{
	/**
	 * The length of the content, -1 if unknown.
	 */
	public long contentLength();


	public ContentType contentType();


	public void writeContent(OutputStream out) throws IOException;
}
