package org.dmfs.security;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import android.util.Base64;

/**
 * Certificate helpers: digests, PEM and Base64 forms.
 */
public final class CertificateUtils
{
	private CertificateUtils()
	{
	}


	/**
	 * The digest of the data by the given algorithm, e.g. "SHA1", "MD5".
	 */
	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("unknown digest " + algorithm, e);
		}
	}


	/**
	 * The bytes as hex pairs joined with the separator, e.g. "AB:CD".
	 */
	public static String toHexString(String separator, byte[] data)
	{
		StringBuilder result = new StringBuilder(data.length * 3);
		for (byte b : data)
		{
			if (result.length() > 0)
			{
				result.append(separator);
			}
			result.append(String.format("%02X", b & 0xff));
		}
		return result.toString();
	}


	/**
	 * The DER form of the certificate in Base64.
	 * 
	 * @throws IllegalArgumentException
	 *             if the certificate can't be encoded.
	 */
	public static String encodeCertificate(X509Certificate certificate)
	{
		try
		{
			return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
		}
		catch (CertificateEncodingException e)
		{
			throw new IllegalArgumentException("can't encode certificate", e);
		}
	}


	/**
	 * Reads a certificate from its DER form in Base64 or from PEM; <code>null</code> gives <code>null</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if the text holds no certificate.
	 */
	public static X509Certificate decodeCertificate(String encoded)
	{
		if (encoded == null)
		{
			return null;
		}
		String base64 = encoded.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		try
		{
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException("not a certificate", e);
		}
	}


	public static String toPem(X509Certificate certificate) throws CertificateEncodingException
	{
		return "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----\n";
	}


	public static X509Certificate fromPem(String pem) throws CertificateException
	{
		return decodeCertificate(pem);
	}
}
