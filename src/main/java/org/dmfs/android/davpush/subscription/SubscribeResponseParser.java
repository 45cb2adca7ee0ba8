/*
 * Parses the XML body of a 403 subscribe response into the set of invalid topics collected by the
 * subscription-error element. The response must have an entity, a stream and a content type,
 * otherwise a ProtocolException is thrown. XML errors are wrapped the same way. Once the stream
 * has been obtained, it is closed in every case.
 */
package org.dmfs.android.davpush.subscription;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.dmfs.httpclient.ContentType;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.ResponseEntity;
import org.dmfs.httpclient.ResponseHandler;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SubscribeResponseParser implements ResponseHandler
{

    public SubscribeResponseParser()
    {
        // nothing to do
    }


    private static Set<String> parseSubscribeResponse(HttpResponse response) throws IOException, ProtocolException
    {
        ResponseEntity httpEntity = response.responseEntity();
        if (httpEntity == null)
        {
            throw new ProtocolException("did not receive any content");
        }

        InputStream input = httpEntity.contentStream();
        if (input == null)
        {
            throw new ProtocolException("did not receive any content");
        }

        try
        {
            ContentType contentType = httpEntity.contentType();
            if (contentType == null)
            {
                throw new ProtocolException("response didn't contain a content-type");
            }
            // Falls back to UTF-8 if the content type has no charset parameter.
            String charset = contentType.charset("UTF-8");

            BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness is needed because the DAV-Push keys are matched by namespace and
            // local name.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(reader);
            XmlConfigParser parser = new XmlConfigParser(xpp);
            // Only elements registered in DavPushXml.NAMESPACES are recognized.
            parser.useModel(DavPushXml.NAMESPACES);

            // The value built for the document is cast to the set of topics produced by
            // InvalidTopicsMerger.
            return (Set<String>) parser.parse(null, null, new ParserContext());
        }
        catch (XmlPullParserException e)
        {
            throw new ProtocolException("error while parsing xml", e);
        }
        catch (ParserException e)
        {
            throw new ProtocolException("error while parsing xml", e);
        }
        finally
        {
            input.close();
        }
    }


    @Override
    public final Object handleResponse(HttpResponse response) throws IOException, ProtocolException
    {
        return parseSubscribeResponse(response);
    }
}
