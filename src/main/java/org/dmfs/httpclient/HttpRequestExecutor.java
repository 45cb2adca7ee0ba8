package org.dmfs.httpclient;

import java.io.IOException;
import java.net.URI;

import org.dmfs.httpclient.exceptions.InvalidResponseException;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * Sends requests.
 */
public interface HttpRequestExecutor
{
	/**
	 * Sends the request to the URI and returns the result its response handler makes.
	 */
	public Object execute(URI uri, ClientRequest request, ExecutionOptions options) throws IOException, ProtocolError, ProtocolException,
		InvalidResponseException, UnexpectedStatusException;
}
