/*
 * Adapts a RequestHandler to the ClientRequest that the executor calls. Method, header updates and
 * entity pass straight through. The response goes to whichever handler the RequestHandler picks
 * for its status.
 */
package org.dmfs.httpclient.handlers;

import java.io.IOException;

import org.dmfs.httpclient.ClientRequest;
import org.dmfs.httpclient.Entities;
import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.ResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;

/**
 * Sends the request of a {@link RequestHandler}; a status it has no handler for gives an {@link UnexpectedStatusException}.
 */
public final class RequestAdapter implements ClientRequest
{
	private final RequestHandler handler;


	public RequestAdapter(RequestHandler handler)
	{
		this.handler = handler;
	}


	@Override
	public HttpMethod method()
	{
		return handler.method();
	}


	@Override
	public void updateRequest(HttpRequest request)
	{
		handler.updateRequest(request);
	}


	@Override
	public RequestEntity requestEntity()
	{
		return handler.requestEntity();
	}


	@Override
	public Object handleResponse(HttpResponse response) throws IOException, ProtocolException, UnexpectedStatusException
	{
		// A null handler means the status is unexpected. The body is drained before anything is
		// thrown.
		ResponseHandler responseHandler = handler.responseHandler(response);
		if (responseHandler == null)
		{
			Entities.drain(response.responseEntity());
			// RedirectionException extends UnexpectedStatusException, so callers that catch the
			// base type also see unfollowed redirections.
			if (response.status() >= 300 && response.status() < 400)
			{
				throw new RedirectionException(response.status(), "redirection not followed");
			}
			throw new UnexpectedStatusException(response.status(), "unexpected status " + response.status());
		}
		return responseHandler.handleResponse(response);
	}
}
