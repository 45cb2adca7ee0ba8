package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * Checks the host name against the certificate's names (wildcards for one level only) and throws a {@link HostnameMismatchException} on a mismatch.
 */
public class DefaultHostnameVerifier extends AbstractVerifier
{
	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException
	{
		try
		{
			verify(host, cns, subjectAlts, true);
		}
		catch (SSLException e)
		{
			throw new HostnameMismatchException(e.getMessage(), host, null, e);
		}
	}
}
