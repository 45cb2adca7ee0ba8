package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.logging.Logger;

/**
 * A {@link LayeredSocketFactory} for secured HTTPS transport ( https://...).
 */
public class SslSocketFactory implements LayeredSocketFactory
{
	/**
	 * The default {@link DefaultHostnameVerifier}.
	 */
	public final static DefaultHostnameVerifier defaultVerifier = new DefaultHostnameVerifier();

	private static final String[] tlsProtocols = { "TLSv1.2", "TLSv1.1", "TLSv1" };

	private static final String[] fallbackProtocols = { "TLSv1", "SSLv3" };

	/**
	 * List of preferred cipher suites, listed in order of preference.
	 */
	private static final String[] strongCiphers = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
			"SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_128_CBC_SHA" };

	/**
	 * Same as {@link #strongCiphers} but with added RC4 and other legacy ciphers. This is used in fallback mode.
	 */
	private static final String[] ciphersWithRc4 = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
			"TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
			"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA",
			"TLS_ECDH_ECDSA_WITH_RC4_128_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA",
			"SSL_RSA_WITH_RC4_128_MD5" };

	/**
	 * A list of cipher suites that are never enabled in normal mode. Unlike {@link #strongCiphers} this list is not a whitelist but a blacklist.
	 */
	private static final String[] disabledCiphers = { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
			"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
			"SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "TLS_ECDH_RSA_WITH_RC4_128_SHA",
			"TLS_ECDH_ECDSA_WITH_RC4_128_SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_WITH_RC4_128_SHA",
			"SSL_RSA_WITH_RC4_128_MD5", "TLS_FALLBACK_SCSV" };

	/**
	 * List of cipher suites that are never enabled in fallback mode.
	 */
	private static final String[] exportCiphers = { "SSL_RSA_WITH_DES_CBC_SHA", "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
			"SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA" };

	private final CertificateTrustManager trustManager;

	private X509HostnameVerifier hostnameVerifier;

	/**
	 * The {@link SSLContext} we use to create secure connections. This is null if we haven't created it yet.
	 */
	private SSLContext sslContext = null;

	/**
	 * The {@link KeyManager}s we use for the key store.
	 */
	private KeyManager[] keyManagers;

	/**
	 * Whether fallback mode is enabled.
	 */
	private boolean fallbackEnabled = false;

	/**
	 * A cache for enabled ciphers that are supported by the local SSL implementation.
	 */
	private String[] enabledCiphersCache;

	/**
	 * A cache for enabled protocols that are supported by the local SSL implementation.
	 */
	private String[] enabledProtocolsCache;

	public SslSocketFactory(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		this(keyStore, new CertificateTrustManager(), defaultVerifier);
	}

	private SslSocketFactory(KeyStore keyStore, CertificateTrustManager trustManager, AbstractVerifier hostnameVerifier)
	{
		this.trustManager = trustManager;
		loadKeyManagers(keyStore);
		this.hostnameVerifier = hostnameVerifier;
	}

	public SslSocketFactory(CertificateTrustManager trustManager)
	{
		this(null, trustManager, defaultVerifier);
	}

	private void verifyHostname(String host, SSLSocket ssl) throws IOException
	{
		if (hostnameVerifier != null)
		{
			try
			{
				// try to verify the hostname
				hostnameVerifier.verify(host, ssl);
			}
			catch (HostnameMismatchException e)
			{
				throw new HostnameMismatchException("host name mismatch", host, (X509Certificate) ssl.getSession().getPeerCertificates()[0], e.getCause());
			}
		}
	}

	/**
	 * Figure the list of cipher suites to enable. The preferred cipher suites that are supported by the socket come first, in order of preference, followed by
	 * all other supported cipher suites that are not excluded. The result is cached.
	 * 
	 * @param socket
	 *            the socket to get the supported cipher suites from.
	 * @param fallback
	 *            whether fallback mode is enabled.
	 * @return a String array of acceptable ciphers.
	 */
	private String[] enabledCiphers(SSLSocket socket, boolean fallback)
	{
		if (enabledCiphersCache != null)
		{
			return enabledCiphersCache;
		}

		List<String> supported = new ArrayList<String>(Arrays.asList(socket.getSupportedCipherSuites()));
		List<String> excludes = Arrays.asList(fallback ? exportCiphers : disabledCiphers);

		ArrayList<String> wantedCiphers = new ArrayList<String>(supported.size());
		Collections.addAll(wantedCiphers, fallback ? ciphersWithRc4 : strongCiphers);
		wantedCiphers.retainAll(supported);

		/*
		 * The preferred ciphers are already in the result, so remove them from the remaining supported ciphers.
		 */
		supported.removeAll(wantedCiphers);

		/*
		 * Drop all excluded ciphers.
		 */
		supported.removeAll(excludes);

		/*
		 * Append the remaining supported ciphers after the preferred ones.
		 */
		wantedCiphers.addAll(supported);

		enabledCiphersCache = wantedCiphers.toArray(new String[wantedCiphers.size()]);
		return enabledCiphersCache;
	}

	/**
	 * Figure the list of acceptable protocols. The result is cached.
	 * 
	 * @param socket
	 *            the socket to get the supported protocols from.
	 * @param fallback
	 *            whether fallback mode is enabled.
	 * @return a String array of acceptable protocols.
	 */
	private String[] enabledProtocols(SSLSocket socket, boolean fallback)
	{
		if (enabledProtocolsCache != null)
		{
			return enabledProtocolsCache;
		}

		ArrayList<String> supportedProtocols = new ArrayList<String>(Arrays.asList(socket.getSupportedProtocols()));

		ArrayList<String> wantedProtocols = new ArrayList<String>(fallback ? fallbackProtocols.length : tlsProtocols.length);
		Collections.addAll(wantedProtocols, fallback ? fallbackProtocols : tlsProtocols);
		wantedProtocols.retainAll(supportedProtocols);

		enabledProtocolsCache = wantedProtocols.toArray(new String[wantedProtocols.size()]);
		return enabledProtocolsCache;
	}

	/**
	 * Create an {@link SSLContext} if necessary to create a secure connection for this connection socket factory.
	 */
	private SSLContext createSslContext() throws SSLException
	{
		if (sslContext == null)
		{
			try
			{
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}
		return sslContext;
	}

	/**
	 * Enable fallback mode and reset the cached cipher suites and protocols.
	 */
	public final void enableFallback()
	{
		fallbackEnabled = true;
		enabledCiphersCache = null;
		enabledProtocolsCache = null;
	}

	/**
	 * Set the key store that should be used by the trust manager of this factory.
	 * 
	 * @param trustedKeys
	 *            the key store that should be used.
	 */
	public final void setTrustStore(KeyStore trustedKeys) throws KeyStoreException, NoSuchAlgorithmException
	{
		trustManager.setTrustStore(trustedKeys);
	}

	/**
	 * Sets the verifier to be used to verify X509 name information for a certificate once the certificate has been validated. If <code>null</code> is specified,
	 * the certificate won't be verified.
	 * 
	 * @param hostnameVerifier
	 *            the hostname verifier to be used.
	 */
	public final void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Enable or disable the strict mode of the trust manager.
	 * 
	 * @param enable
	 *            set to <code>true</code> to enable the strict mode, or <code>false</code> to disable it.
	 */
	public final void setStrictMode(boolean enable)
	{
		trustManager.setStrictMode(enable);
	}

	/**
	 * Get a reference to the {@link CertificateTrustManager} used by this factory.
	 * 
	 * @return a Reference to this factory's trust manager.
	 */
	public final CertificateTrustManager getTrustManager()
	{
		return trustManager;
	}

	/**
	 * Load the key store and set up the key managers that are used to manage our secure connections.
	 * 
	 * @param keyStore
	 *            the key store to use
	 */
	public final void loadKeyManagers(KeyStore keyStore)
	{
		KeyManager[] keyManagers = null;
		if (keyStore != null)
		{
			try
			{
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, null);
				keyManagers = kmf.getKeyManagers();
			}
			catch (UnrecoverableKeyException e)
			{
				Logger.error("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (NoSuchAlgorithmException e)
			{
				Logger.error("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
			catch (KeyStoreException e)
			{
				Logger.error("org.dmfs.dav.SSLSocketFactory", "can't setup key manager", e);
			}
		}
		this.keyManagers = keyManagers;
	}

	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

		SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());

		if (localAddress != null || localPort > 0)
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				// use ephemeral port
				localPort = 0;
			}

			sslSocket.bind(new InetSocketAddress(localAddress, localPort));
		}

		try
		{
			SniConfigurator.setHostName(host, sslSocket);
		}
		catch (Exception e)
		{
			Logger.error("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslSocket.setEnabledCipherSuites(enabledCiphers(sslSocket, fallbackEnabled));
		sslSocket.setEnabledProtocols(enabledProtocols(sslSocket, fallbackEnabled));

		int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		sslSocket.connect(remoteAddress, connectTimeout);
		sslSocket.setSoTimeout(soTimeout);

		// a failed handshake must fail here: the session of a failed handshake carries no certificate to verify
		sslSocket.startHandshake();
		verifyHostname(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return createSslContext().getSocketFactory().createSocket();
	}

	/**
	 * Creates an SSL socket that is layered over the given socket.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) createSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);

		try
		{
			SniConfigurator.setHostName(host, sslSocket);
		}
		catch (Exception e)
		{
			Logger.error("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		sslSocket.setEnabledCipherSuites(enabledCiphers(sslSocket, fallbackEnabled));
		sslSocket.setEnabledProtocols(enabledProtocols(sslSocket, fallbackEnabled));

		if (hostnameVerifier != null)
		{
			// ensure handshake has been performed
			sslSocket.startHandshake();

			// verify host name of the SSL socket
			verifyHostname(host, sslSocket);
		}

		return sslSocket;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass().equals(SslSocketFactory.class);
	}

	@Override
	public int hashCode()
	{
		return SslSocketFactory.class.hashCode();
	}

	@Override
	public boolean isSecure(Socket sock)
	{
		return true;
	}
}
