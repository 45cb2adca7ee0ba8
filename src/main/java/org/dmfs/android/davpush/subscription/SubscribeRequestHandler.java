package org.dmfs.android.davpush.subscription;

import org.dmfs.e.l;
import org.dmfs.e.n;
import org.dmfs.e.o;

/**
 * A HTTP request handler that creates WebDAV-Push subscriptions.
 *
 */
public final class SubscribeRequestHandler implements org.dmfs.e.h
{

    private final SubscribeResponseParser parserHandler;

    private final SubscribeRequest request;


    public SubscribeRequestHandler(SubscribeRequest request)
    {
        // The parser keeps no state, so one instance serves every 403 response.
        this.parserHandler = new SubscribeResponseParser();
        this.request = request;
    }


    @Override
    public final org.dmfs.e.e a()
    {
        return org.dmfs.e.e.c;
    }


    @Override
    public final void a(org.dmfs.e.g httpRequest)
    {

    }


    @Override
    public final org.dmfs.e.i b()
    {
        return new SubscribeRequestBody(request);
    }


    @Override
    public final n a(org.dmfs.e.k response) throws org.dmfs.e.a.e
    {
        switch (response.a())
        {
            // On 200 the body is read and discarded, and the result is null.
            case 200:
                return new DrainingResponseHandler(this);
            case 403:
                l entity = response.b();
                // A 403 body is parsed as XML only if it has the request's content type. Any other
                // type ends in an exception.
                if (o.a(entity, SubscribeRequestBody.CONTENT_TYPE))
                {
                    return parserHandler;
                }
                else
                {
                    o.a(entity);
                    throw new org.dmfs.e.a.e("invalid content type: " + entity.a());
                }

            // 404 bodies are read as JSON by InvalidTopicsHandler.
            case 404:
                return new InvalidTopicsHandler(this);

            // Other status codes get no response handler.
            default:
                return null;
        }
    }
}
