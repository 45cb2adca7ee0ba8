/*
 * Builds a server TLS context from the test certificate and its private key, serves WebFinger over
 * it locally with one caldav link, and runs discovery through a client whose trust store holds
 * only that certificate. The test checks that one discovery response comes back with the provider
 * name, service and URI given to the server, and that a non-acct resource fails with
 * DiscoveryException. The server is stopped in a finally block so a failed check doesn't leave it
 * running.
 */
package org.dmfs.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dmfs.apachehttp.Tracer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webfinger.WebFingerServer;


/**
 * Service discovery by WebFinger over https, against the WebFinger stand-in with the test certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFingerClientTest
{
	@Test
	public void discoverFindsTheServicesOfTheAccount() throws Exception
	{
		Certificate certificate;
		try (InputStream in = getClass().getResourceAsStream("/radicale/cert.pem"))
		{
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		// The PEM header and footer lines are removed and the MIME decoder skips the line breaks,
		// leaving the PKCS#8 bytes of an EC key.
		String pem = new String(getClass().getResourceAsStream("/radicale/key.pem").readAllBytes(), "US-ASCII");
		PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
			new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The key and its certificate go into an in-memory store with an empty password, which the
		// key manager factory below is given too.
		keys.setKeyEntry("server", key, new char[0], new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, new char[0]);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		// The server answers with this provider name and this single service link.
		WebFingerServer server = new WebFingerServer(sslContext, "Example", Collections.singletonMap("caldav", "http://127.0.0.1:5232/"));
		try
		{
			// Trusting only the test certificate makes the handshake depend on that one entry.
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("server", certificate);
			Tracer tracer = new Tracer();
			tracer.setTrustStore(trusted);
			WebFingerClient client = new WebFingerClient(tracer.createClient());

			// The acct URI is built from the server's own authority, so discovery is sent to this
			// server.
			List<?> responses = client.discover(URI.create("acct:alice@" + server.getAuthority()));
			assertEquals(1, responses.size());
			DiscoveryResponse response = (DiscoveryResponse) responses.get(0);
			assertEquals("Example", response.getProvider().getName());
			assertEquals("caldav", response.getEntries()[0].getService());
			// The entry must carry the URI the server was given, unchanged.
			assertEquals(URI.create("http://127.0.0.1:5232/"), response.getEntries()[0].getUri());

			try
			{
				// the stand-in knows acct: resources only (404)
				client.discover(URI.create("mailto:alice@" + server.getAuthority()));
				fail();
			}
			catch (DiscoveryException e)
			{
				// expected
			}
		}
		finally
		{
			server.stop();
		}
	}
}
