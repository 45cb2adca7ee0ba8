/*
 * Starts one https server for the class with the self-signed test certificate, and loads the same
 * certificate so tests can pin it or store it. One test sends OPTIONS requests through
 * WebDavClient to see which trust setup lets the handshake through and how a host-name mismatch is
 * reported. The other two open raw sockets through SslSocketFactory, once to read the enabled
 * protocols and once with a client key store.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import android.content.Context;

import org.apache.http.params.BasicHttpParams;
import org.dmfs.dav.methods.OptionsRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;


/**
 * https through the app's socket factory: an unknown certificate is refused, a pinned one or one in the app's trust store is taken, a host name it
 * doesn't name gives a {@link HostnameMismatchException} with the certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class TlsTest
{
	private static RadicaleServer radicale;
	/**
	 * The certificate the server presents, parsed from the same resource the server was configured
	 * with.
	 */
	private static X509Certificate certificate;


	@BeforeClass
	public static void start() throws Exception
	{
		radicale = new RadicaleServer(true);
		certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(TlsTest.class.getResourceAsStream("/radicale/cert.pem"));
	}


	@AfterClass
	public static void stop() throws Exception
	{
		radicale.stop();
	}


	/**
	 * True only when the request succeeded and the server announced calendar-access; TLS failures
	 * come out as exceptions, not false.
	 */
	private static boolean options(WebDavClient client, String url) throws Exception
	{
		OptionsRequest options = new OptionsRequest(URI.create(url));
		return client.execute(options) && options.hasDavCapability("calendar-access");
	}


	@Test
	public void certificates() throws Exception
	{
		WebDavClient client = new WebDavClient(radicale.url("/"));
		try
		{
			options(client, radicale.url("/"));
			fail();
		}
		catch (SSLException e)
		{
			// not trusted
		}

		// Pinning the server's own certificate makes this client accept the handshake.
		client.setTrustedCertificate(certificate);
		assertTrue(options(client, radicale.url("/")));

		// a certificate the user accepted is kept in the app's trust store
		Context context = RuntimeEnvironment.getApplication();
		new TrustStore(context).addCertificate(certificate).save();
		WebDavClient other = new WebDavClient(radicale.url("/"));
		// A fresh TrustStore reads what was saved above, so this second client trusts the server
		// without any pin.
		other.setTrustStore(new TrustStore(context).keyStore);
		assertTrue(options(other, radicale.url("/")));

		try
		{
			// The pinned certificate is trusted, so the failure here comes from the host name,
			// which the certificate doesn't cover.
			options(client, "https://mail.localhost:" + radicale.port + "/");
			fail();
		}
		catch (HostnameMismatchException e)
		{
			// The exception carries the certificate the server presented, so a caller can show it
			// to the user.
			assertTrue(certificate.equals(e.getCertificate()));
		}
	}


	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void normalModeOffersNoSslv3() throws Exception
	{
		SslSocketFactory factory = new SslSocketFactory(new CertificateTrustManager());
		factory.getTrustManager().setTrustedCertificate(certificate);
		// The null arguments leave the socket to be created by the factory and the local address
		// unset.
		SSLSocket socket = (SSLSocket) factory.connectSocket(null, "localhost", radicale.port, null, 0, new BasicHttpParams());
		socket.close();
		assertFalse(Arrays.asList(socket.getEnabledProtocols()).contains("SSLv3"));
	}


	@Test
	public void clientKeyStore() throws Exception
	{
		// An empty PKCS12 store, loaded from no stream, is enough to build a factory that holds a
		// client key store.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		SslSocketFactory factory = new SslSocketFactory(keyStore);
		factory.setStrictMode(false);
		factory.getTrustManager().setTrustedCertificate(certificate);
		factory.connectSocket(null, "localhost", radicale.port, null, 0, new BasicHttpParams()).close();
	}
}
