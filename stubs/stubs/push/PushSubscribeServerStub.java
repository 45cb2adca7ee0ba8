package stubs.push;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import stubs.signin.StubServer;


/**
 * Stand-in for a WebDAV-Push subscribe endpoint (the subscribe-URL a DAV server advertises) on 127.0.0.1. POST / takes a &lt;subscribe&gt;
 * document; it answers 200 if the server publishes every topic in it, else 403 with a &lt;subscription-error&gt; naming the invalid topics.
 * Each accepted subscription is kept. As the front of a DAV server without push (Radicale), it passes every other request to that server and
 * adds the push properties (topic, subscribe-URL, supported-transport-set) of the collections that publish a topic to its PROPFIND answers.
 */
public final class PushSubscribeServerStub extends StubServer
{
	private final static String NS = "urn:ietf:params:xml:ns:dav-push";

	private final Set<String> topics = Collections.synchronizedSet(new TreeSet<String>());

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	/**
	 * The topics of the DAV server's collections by their paths.
	 */
	private final Map<String, String> collectionTopics = new ConcurrentHashMap<String, String>();

	private final String davServer;

	private final String transportSet;

	private final static List<String> RESTRICTED = Arrays.asList("host", "connection", "content-length", "expect", "upgrade", "transfer-encoding");

	/**
	 * A subscribe request the server accepted.
	 */
	public final static class Subscription
	{
		public final Set<String> topics = new TreeSet<String>();
		public String transportUri;
		public String clientData;
		public String expires;
	}


	public PushSubscribeServerStub() throws IOException
	{
		this(null, null);
	}


	/**
	 * @param davServer
	 *            The base URL of the DAV server to stand in front of.
	 * @param transportSet
	 *            The content of the supported-transport-set the collections advertise (the transports the server sends messages by).
	 */
	public PushSubscribeServerStub(String davServer, String transportSet) throws IOException
	{
		super();
		this.davServer = davServer;
		this.transportSet = transportSet;
	}


	/**
	 * Publishes a topic for the DAV server's collection at the given path.
	 */
	public void publish(String path, String topic)
	{
		collectionTopics.put(path, topic);
		addTopic(topic);
	}


	/**
	 * Returns the subscribe URL.
	 */
	public String getUrl()
	{
		return "http://" + getAuthority() + "/push/subscribe";
	}


	/**
	 * Returns the URL of the path on the DAV server behind this stand-in.
	 */
	public String url(String path)
	{
		return "http://" + getAuthority() + path;
	}


	/**
	 * Publishes a topic.
	 */
	public void addTopic(String topic)
	{
		topics.add(topic);
	}


	public List<Subscription> getSubscriptions()
	{
		return subscriptions;
	}


	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		if (!"/push/subscribe".equals(exchange.getRequestURI().getPath()))
		{
			forward(exchange);
			return;
		}
		if (!"POST".equals(exchange.getRequestMethod()))
		{
			answer(exchange, 405, "text/plain", "");
			return;
		}
		Subscription subscription = new Subscription();
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body(exchange).getBytes("UTF-8")));
			if (!NS.equals(document.getDocumentElement().getNamespaceURI()) || !"subscribe".equals(document.getDocumentElement().getLocalName()))
			{
				answer(exchange, 400, "text/plain", "not a subscribe request");
				return;
			}
			NodeList topicNodes = document.getElementsByTagNameNS(NS, "topic");
			for (int i = 0; i < topicNodes.getLength(); ++i)
			{
				subscription.topics.add(topicNodes.item(i).getTextContent().trim());
			}
			subscription.transportUri = text(document, "transport-uri");
			subscription.clientData = text(document, "client-data");
			subscription.expires = text(document, "expires");
		}
		catch (Exception e)
		{
			answer(exchange, 400, "text/plain", "invalid XML");
			return;
		}

		List<String> invalid = new ArrayList<String>();
		for (String topic : subscription.topics)
		{
			if (!topics.contains(topic))
			{
				invalid.add(topic);
			}
		}
		if (!invalid.isEmpty())
		{
			StringBuilder error = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><subscription-error xmlns=\"" + NS + "\"><invalid-topics>");
			for (String topic : invalid)
			{
				error.append("<topic>").append(topic.replace("&", "&amp;").replace("<", "&lt;")).append("</topic>");
			}
			answer(exchange, 403, "application/xml; charset=utf-8", error.append("</invalid-topics></subscription-error>").toString());
			return;
		}
		subscriptions.add(subscription);
		answer(exchange, 200, "text/plain", "");
	}


	private static String text(Document document, String name)
	{
		NodeList nodes = document.getElementsByTagNameNS(NS, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}


	private void forward(HttpExchange exchange) throws IOException
	{
		if (davServer == null)
		{
			answer(exchange, 404, "text/plain", "");
			return;
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(davServer + exchange.getRequestURI())).method(exchange.getRequestMethod(),
			HttpRequest.BodyPublishers.ofByteArray(body(exchange).getBytes("UTF-8")));
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
		{
			if (!RESTRICTED.contains(header.getKey().toLowerCase()))
			{
				for (String value : header.getValue())
				{
					request.header(header.getKey(), value);
				}
			}
		}
		HttpResponse<byte[]> response;
		try
		{
			response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		byte[] content = response.body();
		if (response.statusCode() == 207 && "PROPFIND".equals(exchange.getRequestMethod()))
		{
			content = addPushProperties(content);
		}
		for (Map.Entry<String, List<String>> header : response.headers().map().entrySet())
		{
			if (!RESTRICTED.contains(header.getKey().toLowerCase()) && !header.getKey().startsWith(":"))
			{
				exchange.getResponseHeaders().put(header.getKey(), header.getValue());
			}
		}
		exchange.sendResponseHeaders(response.statusCode(), content.length == 0 ? -1 : content.length);
		exchange.getResponseBody().write(content);
		exchange.close();
	}


	/**
	 * Adds the push properties of each collection with a topic to the found (200) properties of a multistatus, and drops them from the others.
	 */
	private byte[] addPushProperties(byte[] multistatus) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(multistatus));
			NodeList responses = document.getElementsByTagNameNS("DAV:", "response");
			for (int i = 0; i < responses.getLength(); ++i)
			{
				Element response = (Element) responses.item(i);
				String href = response.getElementsByTagNameNS("DAV:", "href").item(0).getTextContent().trim();
				String topic = collectionTopics.get(URI.create(href).getPath());
				if (topic == null)
				{
					continue;
				}
				Element found = null;
				NodeList propstats = response.getElementsByTagNameNS("DAV:", "propstat");
				for (int j = 0; j < propstats.getLength(); ++j)
				{
					Element propstat = (Element) propstats.item(j);
					Element prop = (Element) propstat.getElementsByTagNameNS("DAV:", "prop").item(0);
					if (propstat.getElementsByTagNameNS("DAV:", "status").item(0).getTextContent().contains(" 200 "))
					{
						found = prop;
					}
					else
					{
						for (Node child = prop.getFirstChild(), next; child != null; child = next)
						{
							next = child.getNextSibling();
							if (NS.equals(child.getNamespaceURI()))
							{
								prop.removeChild(child);
							}
						}
					}
				}
				if (found != null)
				{
					String props = "<x xmlns=\"" + NS + "\" xmlns:D=\"DAV:\"><topic>" + topic + "</topic><subscribe-URL><D:href>" + getUrl()
						+ "</D:href></subscribe-URL><supported-transport-set>" + transportSet + "</supported-transport-set></x>";
					Node parsed = factory.newDocumentBuilder().parse(new ByteArrayInputStream(props.getBytes("UTF-8"))).getDocumentElement();
					for (Node child = parsed.getFirstChild(); child != null; child = child.getNextSibling())
					{
						found.appendChild(document.importNode(child, true));
					}
				}
			}
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toString().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			throw new IOException("can't add the push properties", e);
		}
	}
}
