/*
 * Checks server certificate chains in a fixed order. The platform's default trust manager goes
 * first. Only if it rejects the chain and strict mode is off does the check fall back to the
 * pinned leaf certificate and then to the app's trust store. Client checks and accepted issuers
 * come from the system manager alone.
 */
package org.dmfs.dav;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, a certificate pinned for this connection, and, unless in strict mode, the certificates of the app's trust store.
 */
public class CertificateTrustManager implements X509TrustManager
{
	private final X509TrustManager systemTrustManager;
	private X509TrustManager appTrustManager;
	private X509Certificate pinnedCertificate;
	private boolean strictMode;


	public CertificateTrustManager() throws KeyStoreException, NoSuchAlgorithmException
	{
		// A null KeyStore makes the factory use the platform's default trust anchors.
		systemTrustManager = trustManager(null);
	}


	/**
	 * Returns the first X509TrustManager the factory offers for the store, or throws
	 * KeyStoreException if it offers none.
	 */
	private static X509TrustManager trustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		for (TrustManager manager : factory.getTrustManagers())
		{
			if (manager instanceof X509TrustManager)
			{
				return (X509TrustManager) manager;
			}
		}
		throw new KeyStoreException("no X509TrustManager");
	}


	/**
	 * Sets the app's store of certificates the user accepted.
	 */
	public void setTrustStore(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		// Passing null removes the app store, so later failures of the system check are rethrown.
		appTrustManager = trustStore == null ? null : trustManager(trustStore);
	}


	/**
	 * Trusts this one server certificate, too.
	 */
	public void setTrustedCertificate(X509Certificate certificate)
	{
		pinnedCertificate = certificate;
	}


	/**
	 * In strict mode only the system's trust anchors count.
	 */
	public void setStrictMode(boolean strictMode)
	{
		this.strictMode = strictMode;
	}


	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		systemTrustManager.checkClientTrusted(chain, authType);
	}


	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		try
		{
			systemTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			if (strictMode)
			{
				throw e;
			}
			// Only the leaf certificate chain[0] is compared with the pinned one, and this
			// comparison runs before the app store is consulted.
			if (pinnedCertificate != null && chain.length > 0 && pinnedCertificate.equals(chain[0]))
			{
				return;
			}
			if (appTrustManager == null)
			{
				// Without an app store, the system's original exception propagates. Otherwise the
				// app manager decides, and any exception it throws propagates.
				throw e;
			}
			appTrustManager.checkServerTrusted(chain, authType);
		}
	}


	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return systemTrustManager.getAcceptedIssuers();
	}
}
