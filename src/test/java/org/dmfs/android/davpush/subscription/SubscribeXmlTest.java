package org.dmfs.android.davpush.subscription;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.dmfs.xml.DataKey;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


public class SubscribeXmlTest
{
	@Test
	public void subscribeRequestIsWrittenAsSubscribeDocument() throws Exception
	{
		// the steps of SubscribeRequestBody.a(OutputStream)
		SubscribeRequest request = new SubscribeRequest(new TransportSelection(URI.create("http://push-vendor.example/any-transport"),
			"{\"clientid\":\"r1\"}"), Collections.singleton("topic-1"), 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SerializerContext context = new SerializerContext(DavPushXml.NAMESPACES);
		ObjectSerializer writer = new ObjectSerializer();
		writer.setOutput(context, out, "utf-8");
		writer.serialize(context, DavPushXml.SUBSCRIBE, request);

		assertEquals("<?xml version='1.0' encoding='utf-8' ?><subscribe xmlns=\"urn:ietf:params:xml:ns:dav-push\"><topic>topic-1</topic>"
			+ "<selected-transport><transport-uri>http://push-vendor.example/any-transport</transport-uri>"
			+ "<client-data>{\"clientid\":\"r1\"}</client-data></selected-transport><expires>1970-01-01T00:00:00Z</expires></subscribe>",
			out.toString("utf-8"));
	}


	@Test
	public void invalidTopicsOfA403AnswerAreOneSet() throws Exception
	{
		// the steps of SubscribeResponseParser
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader("<?xml version=\"1.0\"?><p:subscription-error xmlns:p=\"urn:ietf:params:xml:ns:dav-push\">"
			+ "<p:invalid-topics><p:topic>a</p:topic><p:topic>b</p:topic></p:invalid-topics><other>x</other>"
			+ "<p:invalid-topics><p:topic>c</p:topic></p:invalid-topics></p:subscription-error>"));
		XmlConfigParser parser = new XmlConfigParser(xpp);
		parser.useModel(DavPushXml.NAMESPACES);
		final HashSet<Object> notified = new HashSet<Object>();
		Object result = parser.parse(null, null, new ParserContext()
		{
			@Override
			public void notifyValue(DataKey key, Object value)
			{
				notified.addAll((java.util.Set<?>) value);
			}
		});

		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), result);
		assertEquals(Collections.singleton("c"), notified);
	}


	@Test(expected = ParserException.class)
	public void unknownAnswerDocumentRaisesParserException() throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader("<error xmlns=\"DAV:\"><need-privileges/></error>"));
		XmlConfigParser parser = new XmlConfigParser(xpp);
		parser.useModel(DavPushXml.NAMESPACES);
		parser.parse(null, null, new ParserContext());
	}
}
