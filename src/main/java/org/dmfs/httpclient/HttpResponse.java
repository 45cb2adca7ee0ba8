package org.dmfs.httpclient;

/**
 * A response: its status and entity.
 */
public interface HttpResponse
{
	public int status();


	/**
	 * The entity, or null.
	 */
	public ResponseEntity responseEntity();
}
