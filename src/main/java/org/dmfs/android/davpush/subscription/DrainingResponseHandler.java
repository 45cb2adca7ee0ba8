/*
 * Handles a 200 subscribe response for SubscribeRequestHandler.
 */
package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.ResponseHandler;

/**
 * Reads the whole body and throws it away. Always returns an empty set: no topic was rejected.
 */
final class DrainingResponseHandler implements ResponseHandler
{

    final SubscribeRequestHandler owner;


    DrainingResponseHandler(SubscribeRequestHandler owner)
    {
        this.owner = owner;
    }


    @Override
    public final Object handleResponse(HttpResponse response) throws IOException
    {
        ResponseEntity httpEntity = response.responseEntity();

        if (httpEntity != null)
        {
            InputStream input = httpEntity.contentStream();
            if (input != null)
            {
                byte[] buffer = new byte[10240];
                // read returns -1 at the end of the stream, which ends the loop. The same
                // 10240-byte buffer is reused for every chunk.
                while (input.read(buffer) > 0)
                    ;
            }
        }
        // The returned empty set is immutable, so callers cannot add to it.
        return Collections.emptySet();
    }
}
