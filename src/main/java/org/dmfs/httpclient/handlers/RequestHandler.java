package org.dmfs.httpclient.handlers;

import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.ResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolException;

/**
 * Describes a request and picks the handler of its response by status.
 */
public interface RequestHandler
{
	public HttpMethod method();


	public void updateRequest(HttpRequest request);


	public RequestEntity requestEntity();


	/**
	 * The handler of the response, or null if the status is not expected.
	 */
	public ResponseHandler responseHandler(HttpResponse response) throws ProtocolException;
}
