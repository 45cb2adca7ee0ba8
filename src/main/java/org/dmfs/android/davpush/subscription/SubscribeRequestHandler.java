/*
 * Sends a SubscribeRequest as a POST with an XML body and chooses a response handler by status. A
 * 403 with an application/xml body goes to the shared SubscribeResponseParser. A 404 is read as
 * JSON by InvalidTopicsHandler. Any status other than 200, 403 or 404 gets no handler.
 */
package org.dmfs.android.davpush.subscription;

import org.dmfs.httpclient.Entities;
import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.ResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.handlers.RequestHandler;

/**
 * A HTTP request handler that creates WebDAV-Push subscriptions.
 *
 */
public final class SubscribeRequestHandler implements RequestHandler
{

    private final SubscribeResponseParser parserHandler;

    private final SubscribeRequest request;


    public SubscribeRequestHandler(SubscribeRequest request)
    {
        // The parser has no state, so one instance serves every 403 response.
        this.parserHandler = new SubscribeResponseParser();
        this.request = request;
    }


    @Override
    public final HttpMethod method()
    {
        return HttpMethod.POST;
    }


    /**
     * Adds nothing to the request, because the method and the entity are supplied separately.
     */
    @Override
    public final void updateRequest(HttpRequest httpRequest)
    {

    }


    @Override
    public final RequestEntity requestEntity()
    {
        return new SubscribeRequestBody(request);
    }


    @Override
    public final ResponseHandler responseHandler(HttpResponse response) throws ProtocolException
    {
        switch (response.status())
        {
            // On 200 the body is read and discarded, and the result is an empty set.
            case 200:
                return new DrainingResponseHandler(this);
            case 403:
                ResponseEntity entity = response.responseEntity();
                if (Entities.hasMediaType(entity, SubscribeRequestBody.CONTENT_TYPE))
                {
                    return parserHandler;
                }
                else
                {
                    // The body is drained before a ProtocolException is thrown for any other
                    // content type.
                    Entities.drain(entity);
                    throw new ProtocolException("invalid content type: " + entity.contentType());
                }

            case 404:
                return new InvalidTopicsHandler(this);

            default:
                return null;
        }
    }
}
