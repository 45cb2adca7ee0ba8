package org.dmfs.httpclient;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * A request an {@link HttpRequestExecutor} sends: its method, headers and entity, and how its response becomes the result.
 */
public interface ClientRequest
{
	public HttpMethod method();


	/**
	 * Adds the request's headers.
	 */
	public void updateRequest(HttpRequest request);


	/**
	 * The entity, or null.
	 */
	public RequestEntity requestEntity();


	public Object handleResponse(HttpResponse response) throws IOException, ProtocolError, ProtocolException, UnexpectedStatusException;
}
