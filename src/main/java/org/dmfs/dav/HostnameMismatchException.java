package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * Thrown when the host name does not match the server's certificate; it carries that certificate, so the user can be asked to accept it.
 */
public class HostnameMismatchException extends SSLException
{
	private static final long serialVersionUID = 1L;

	private final String host;
	private final X509Certificate certificate;


	public HostnameMismatchException(String message, String host, X509Certificate certificate, Throwable cause)
	{
		super(message, cause);
		this.host = host;
		this.certificate = certificate;
	}


	public String getHost()
	{
		return host;
	}


	public X509Certificate getCertificate()
	{
		return certificate;
	}
}
