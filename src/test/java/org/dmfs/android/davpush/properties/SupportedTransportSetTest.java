/*
 * Parses supported-transport-set XML with a key built like
 * SubscribeProperties.SUPPORTED_TRANSPORT_SET. The result is checked to be a map from transport
 * URI to SubscriptionSettings, with refresh intervals turned from seconds into milliseconds and
 * transport data readable by key. Values that are not a number, or not a URI, must raise
 * ParserException.
 */
package org.dmfs.android.davpush.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.net.URI;
import java.util.Map;

import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.KeyedMapBuilder;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;


public class SupportedTransportSetTest
{
	/**
	 * The key of SubscribeProperties.SUPPORTED_TRANSPORT_SET.
	 */
	private final static DataKey SUPPORTED_TRANSPORT_SET = new DataKey(QualifiedName.get("urn:ietf:params:xml:ns:dav-push",
		"supported-transport-set"), new KeyedMapBuilder(new UriExtractor(), PushProperties.TRANSPORT), null);


	private static Object parse(String document) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(document));
		// Each call uses a new namespace-aware pull parser and a new ParserContext, so no state
		// carries over between documents.
		return new XmlConfigParser(xpp).parse(SUPPORTED_TRANSPORT_SET, null, new ParserContext());
	}


	@Test
	public void supportedTransportsAreKeyedByTransportUri() throws Exception
	{
		Map<URI, SubscriptionSettings> transports = (Map<URI, SubscriptionSettings>) parse(
			"<P:supported-transport-set xmlns:P=\"urn:ietf:params:xml:ns:dav-push\" xmlns:g=\"dorrinia\"><P:transport>"
			+ "<P:transport-uri>http://gw.example/gcm</P:transport-uri><P:refresh-interval> 3600 </P:refresh-interval>"
			+ "<P:transport-data><g:sender-id>4711</g:sender-id></P:transport-data></P:transport>"
			+ "<P:transport><P:transport-uri>http://gw.example/other</P:transport-uri></P:transport></P:supported-transport-set>");

		assertEquals(2, transports.size());
		SubscriptionSettings gcm = transports.get(URI.create("http://gw.example/gcm"));
		// The padded " 3600 " is trimmed and converted: 3600 s times 1000 gives 3600000 ms.
		assertEquals(3600000, gcm.getRefreshIntervalMillis());
		// the key a transport handler creates for the sender id finds the value, whether it existed while parsing or not
		assertEquals("4711", gcm.getProperty(new DataKey(QualifiedName.get("dorrinia", "sender-id"), null, DataKey.DEFAULT)));
		SubscriptionSettings other = transports.get(URI.create("http://gw.example/other"));
		// The transport without refresh-interval still reports 1209600000 ms, and its
		// transport-uri is not kept among its properties.
		assertEquals(1209600000, other.getRefreshIntervalMillis());
		assertNull(other.getProperty(PushProperties.TRANSPORT_URI));
	}


	@Test
	public void refreshIntervalOfAMonthInMillis() throws Exception
	{
		Map<URI, SubscriptionSettings> transports = (Map<URI, SubscriptionSettings>) parse(
			"<P:supported-transport-set xmlns:P=\"urn:ietf:params:xml:ns:dav-push\"><P:transport><P:transport-uri>http://gw.example/gcm</P:transport-uri>"
			+ "<P:refresh-interval>2592000</P:refresh-interval></P:transport></P:supported-transport-set>");
		// 2592000 s times 1000 is 2592000000, above Integer.MAX_VALUE, so the result only fits
		// when computed as a long.
		assertEquals(2592000000L, transports.get(URI.create("http://gw.example/gcm")).getRefreshIntervalMillis());
	}


	@Test
	public void badValuesRaiseParserException() throws Exception
	{
		// A non-numeric interval and a URI containing a space; other exceptions are not caught and
		// end the test with an error.
		for (String value : new String[] { "<P:refresh-interval>weekly</P:refresh-interval>", "<P:transport-uri>http://a b</P:transport-uri>" })
		{
			try
			{
				parse("<P:supported-transport-set xmlns:P=\"urn:ietf:params:xml:ns:dav-push\"><P:transport>" + value
					+ "</P:transport></P:supported-transport-set>");
				// fail throws an AssertionError, which the ParserException catch does not take, so
				// an accepted value fails the test.
				fail(value);
			}
			catch (ParserException e)
			{
				// expected
			}
		}
	}
}
