package org.dmfs.dav;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.dmfs.android.authenticator.crypto.PasswordStore;
import org.dmfs.security.CertificateUtils;

/**
 * The {@link TrustStore} is used to store trusted certificates.
 * 
 */
public final class TrustStore
{
	/**
	 * The encoded secret the password of the trust store is derived from.
	 */
	private final static String encodedPassword = Base64.encodeToString("TRUSTSTORE_KEY_PLACEHOLDER".getBytes(), Base64.DEFAULT);

	/**
	 * the keyStoreCredential
	 */
	private final char[] storePassword;

	/**
	 * The {@link KeyStore} holding all the trusted certificates.
	 */
	public final KeyStore keyStore;

	/**
	 * The file that contains the trusted certificates.
	 */
	private final File storeFile;

	public TrustStore(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// derive the password of the trust store
		storePassword = new PasswordStore().getPassword(context, encodedPassword, "TRUSTSTORE_SALT_PLACEHOLDER").toCharArray();

		keyStore = KeyStore.getInstance("BKS");

		storeFile = new File(context.getFilesDir(), "truststore.bks");
		if (!storeFile.isFile())
		{
			// trust store file doesn't exist
			keyStore.load(null, storePassword);
		}
		else
		{
			// load key store file
			InputStream keyStreamIn = new FileInputStream(storeFile);
			try
			{
				keyStore.load(keyStreamIn, storePassword);
			}
			finally
			{
				keyStreamIn.close();
			}
		}
	}

	/**
	 * Add a {@link X509Certificate} to the trust store.
	 * 
	 * @param certificate
	 *            the {@link X509Certificate} to add.
	 * @return This {@link TrustStore}.
	 * @throws KeyStoreException
	 *             if we can't add the certificate.
	 */
	public final TrustStore addCertificate(X509Certificate certificate) throws KeyStoreException
	{
		// use MD5 as alias, we don't need a secure algorithm here, it's only an alias
		keyStore.setEntry(Base64.encodeToString(CertificateUtils.digest("MD5", certificate.getSubjectX500Principal().getEncoded()), Base64.NO_WRAP),
				new KeyStore.TrustedCertificateEntry(certificate), new KeyStore.PasswordProtection(null));

		return this;
	}

	/**
	 * Save the changes made to the trust store.
	 */
	public final void save() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		OutputStream keyStoreOut = new FileOutputStream(storeFile);
		try
		{
			keyStore.store(keyStoreOut, storePassword);
		}
		finally
		{
			keyStoreOut.close();
		}
	}
}
