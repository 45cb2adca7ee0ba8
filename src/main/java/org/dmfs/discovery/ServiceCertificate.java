/*
 * Reads the optional cert-name, fingerprint and public-key strings of one certificate in an
 * entry's tls section, and each absent key leaves its field null.
 */
package org.dmfs.discovery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object describing a certificate.
 * 
 * @see DiscoveryResponse
 * @see ServiceEntry
 * 
 */
public final class ServiceCertificate
{
	private final String certName;
	private final String fingerprint;
	private final String publicKey;


	public ServiceCertificate(JSONObject certificate) throws DiscoveryException
	{
		String mCertName;
		String mFingerprint;
		String mPublicKey;
		try
		{
			// Values are held in locals so that the final fields are assigned once, after every
			// read has succeeded, and a failing read becomes DiscoveryException.
			mCertName = certificate.has("cert-name") ? certificate.getString("cert-name") : null;
			mFingerprint = certificate.has("fingerprint") ? certificate.getString("fingerprint") : null;
			mPublicKey = certificate.has("public-key") ? certificate.getString("public-key") : null;
		}
		catch (JSONException e)
		{
			throw new DiscoveryException("Malformed certificate object in ServiceDiscovery response.", e);
		}
		certName = mCertName;
		fingerprint = mFingerprint;
		publicKey = mPublicKey;
	}
}
