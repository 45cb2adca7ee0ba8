package org.dmfs.android.davpush.subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.dmfs.e.a_2;
import org.dmfs.e.l;
import org.dmfs.e.n;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SubscribeResponseParser implements n
{

    public SubscribeResponseParser()
    {
        // nothing to do
    }


    /**
     * A missing entity, stream or content type raises an exception instead of returning null.
     */
    private static Set<String> parseSubscribeResponse(org.dmfs.e.k response) throws IOException, org.dmfs.e.a.e
    {
        l httpEntity = response.b();
        if (httpEntity == null)
        {
            throw new org.dmfs.e.a.e("did not receive any content");
        }

        InputStream input = httpEntity.c();
        if (input == null)
        {
            throw new org.dmfs.e.a.e("did not receive any content");
        }

        try
        {
            a_2 contentType = httpEntity.a();
            if (contentType == null)
            {
                throw new org.dmfs.e.a.e("response didn't contain a content-type");
            }
            String charset = contentType.a("UTF-8");

            BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // The keys carry the dav-push namespace URI, so the parser has to report namespaces.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(reader);
            XmlConfigParser parser = new XmlConfigParser(xpp);
            parser.useModel(DavPushXml.NAMESPACES);

            // A result that is not a Set fails here with ClassCastException.
            return (Set<String>) parser.parse(null, null, new ParserContext());
        }
        catch (XmlPullParserException e)
        {
            // Both kinds of parse error surface as the same exception type.
            throw new org.dmfs.e.a.e("error while parsing xml", e);
        }
        catch (ParserException e)
        {
            throw new org.dmfs.e.a.e("error while parsing xml", e);
        }
        finally
        {
            // Closed on every path once the stream was obtained, including the exceptions above.
            input.close();
        }
    }


    @Override
    public final Object a(org.dmfs.e.k response) throws IOException, org.dmfs.e.a.e
    {
        return parseSubscribeResponse(response);
    }
}
