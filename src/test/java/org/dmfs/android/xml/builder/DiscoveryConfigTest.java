package org.dmfs.android.xml.builder;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.xml.ConfigContext;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.XmlContext;
import org.dmfs.xml.builder.AttributeObjectBuilder;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;
import org.dmfs.xml.builder.annotations.IgnoredAttribute;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import com.dorrinia.connect.sync.R;


/**
 * The handler chain and provider list as asd's HandlerFactory, Provider and ProviderService declare them (those classes wait for the discovery
 * and HTTP classes), parsed the way DiscoveryService and StaticHandler do.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryConfigTest
{
	public static class Handler
	{
		@Attribute(name = "class")
		private String className;

		@Attribute(name = "config")
		private int configResId = 0;
	}

	public static class Service
	{
		@Attribute(name = "url")
		public URI url;
	}

	public static class Provider
	{
		@Attribute(name = "name")
		public String name;

		@IgnoredAttribute(name = "services")
		public List services;

		@IgnoredAttribute(name = "domains")
		public List domains;
	}

	private final static XmlContext CONVERTER = new XmlContext();
	private final static DataKey HANDLER = DataKey.create(QualifiedName.get("handler"), new ReflectionObjectBuilder(Handler.class), CONVERTER);
	private final static DataKey HANDLERS = DataKey.create(QualifiedName.get("discovery-handlers"), new ListObjectBuilder(HANDLER), CONVERTER);
	private final static DataKey DOMAIN = DataKey.create(QualifiedName.get("domain"), new AttributeObjectBuilder(QualifiedName.get("name")),
		CONVERTER);
	private final static DataKey SERVICE = DataKey.create(QualifiedName.get("service"), new ReflectionObjectBuilder(Service.class), CONVERTER);
	private final static DataKey PROVIDER = DataKey.create(QualifiedName.get("provider"), new ReflectionObjectBuilder(Provider.class), CONVERTER);
	private final static DataKey PROVIDERS = DataKey.create(QualifiedName.get("providers"), new ListObjectBuilder(PROVIDER), CONVERTER);

	static
	{
		DataKey.create(QualifiedName.get("domains"), new ListObjectBuilder(DOMAIN), CONVERTER);
		DataKey.create(QualifiedName.get("services"), new ListObjectBuilder(SERVICE), CONVERTER);
	}


	private static Object parse(DataKey key, String document) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(document));
		XmlConfigParser parser = new XmlConfigParser(xpp, new ConfigContext(RuntimeEnvironment.getApplication(), null));
		parser.useModel(CONVERTER);
		return parser.parse(key, null, new ParserContext());
	}


	@Test
	public void handlerChainAndProvidersAreBuilt() throws Exception
	{
		List<Handler> handlers = (List<Handler>) parse(HANDLERS, "<discovery-handlers><handler class=\"a.Static\" config=\"@string/app_name\"/>"
			+ "<handler class=\"a.Guessing\"/></discovery-handlers>");
		assertEquals(2, handlers.size());
		assertEquals("a.Static", handlers.get(0).className);
		assertEquals(R.string.app_name, handlers.get(0).configResId);
		assertEquals(0, handlers.get(1).configResId);

		List<Provider> providers = (List<Provider>) parse(PROVIDERS, "<providers><provider name=\"@string/app_name\"><domains>"
			+ "<domain name=\"example.org\"/><domain name=\"example.net\"/></domains><services><service url=\"https://dav.example.org/\"/>"
			+ "</services></provider><provider name=\"plain\"/></providers>");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), providers.get(0).name);
		assertEquals(Arrays.asList("example.org", "example.net"), providers.get(0).domains);
		assertEquals(URI.create("https://dav.example.org/"), ((Service) providers.get(0).services.get(0)).url);
		assertEquals("plain", providers.get(1).name);
	}
}
