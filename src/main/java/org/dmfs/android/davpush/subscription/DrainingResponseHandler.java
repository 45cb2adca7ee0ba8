package org.dmfs.android.davpush.subscription;

import java.io.IOException;
import java.io.InputStream;

import org.dmfs.e.l;
import org.dmfs.e.n;

/**
 * Reads the whole body and throws it away. Always returns null.
 */
final class DrainingResponseHandler implements n
{

    final SubscribeRequestHandler owner;


    DrainingResponseHandler(SubscribeRequestHandler owner)
    {
        this.owner = owner;
    }


    @Override
    public final Object a(org.dmfs.e.k response) throws IOException
    {
        l httpEntity = response.b();

        if (httpEntity != null)
        {
            InputStream input = httpEntity.c();
            if (input != null)
            {
                byte[] buffer = new byte[10240];
                // Loops until read reports end of stream (-1). The buffer is never empty, so read
                // does not return 0.
                while (input.read(buffer) > 0)
                    ;
            }
        }
        return null;
    }
}
