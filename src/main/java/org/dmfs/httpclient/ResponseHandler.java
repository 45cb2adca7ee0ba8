package org.dmfs.httpclient;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolException;

/**
 * Turns a response into the result of a request.
 */
public interface ResponseHandler
{
	public Object handleResponse(HttpResponse response) throws IOException, ProtocolException;
}
