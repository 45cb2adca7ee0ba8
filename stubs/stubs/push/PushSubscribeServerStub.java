package stubs.push;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import stubs.signin.StubServer;


/**
 * Stand-in for a WebDAV-Push subscribe endpoint (the subscribe-URL a DAV server advertises) on 127.0.0.1. POST / takes a &lt;subscribe&gt;
 * document; it answers 200 if the server publishes every topic in it, else 403 with a &lt;subscription-error&gt; naming the invalid topics.
 * Each accepted subscription is kept.
 */
public final class PushSubscribeServerStub extends StubServer
{
	private final static String NS = "urn:ietf:params:xml:ns:dav-push";

	private final Set<String> topics = Collections.synchronizedSet(new TreeSet<String>());

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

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
		super();
	}


	/**
	 * Returns the subscribe URL.
	 */
	public String getUrl()
	{
		return "http://" + getAuthority() + "/";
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
}
