/*
 * Parses one element of the discovery "entries" array into an immutable description of a service
 * endpoint: its name and service type, where to reach it (uri, or host and port), its TLS settings
 * with certificates, and its auth names. Plain keys are read in a first pass and the nested tls
 * and auth structures in a second, and both passes wrap JSON errors in DiscoveryException.
 */
package org.dmfs.discovery;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an <code>entries</code> of a <code>ServiceDesovery</code> entry.
 * 
 * @see DiscoveryResponse
 * 
 */
public final class ServiceEntry
{
	private final String name;
	private final String service;
	private final String group;
	private final String uri;
	private final String host;
	private final boolean atStart;
	private final boolean required;
	private final int priority;
	private final int port;
	private final ServiceCertificate[] certificates;
	private final String[] auth;


	public ServiceEntry(JSONObject entryDescription) throws DiscoveryException
	{
		String mName;
		String mService;
		String mGroup;
		String mUri;
		String mHost;
		boolean mAtStart = false;
		boolean mRequired = false;
		int mPriority;
		int mPort;
		ServiceCertificate[] mCertificates = null;
		String[] mAuth = null;
		try
		{
			// name and service are required, so a missing key aborts the whole entry.
			mName = entryDescription.getString("name");
			mService = entryDescription.getString("service");
			mGroup = entryDescription.has("group") ? entryDescription.getString("group") : null;
			// Absent optional keys get these defaults: priority 0, port -1, and null for group,
			// uri and host.
			mPriority = entryDescription.has("priority") ? entryDescription.getInt("priority") : 0;
			mUri = entryDescription.has("uri") ? entryDescription.getString("uri") : null;
			mHost = entryDescription.has("host") ? entryDescription.getString("host") : null;
			mPort = entryDescription.has("port") ? entryDescription.getInt("port") : -1;
		}
		catch (JSONException e)
		{
			throw new DiscoveryException("Malformed entry object in ServiceDiscovery response.", e);
		}

		try
		{
			// Without a tls object both flags stay false and certificates stays null, and inside
			// that object each key is optional on its own.
			if (entryDescription.has("tls"))
			{
				// if the tls object doesn't exist all fields are defaulted
				JSONObject tlsDescription = entryDescription.getJSONObject("tls");
				if (tlsDescription.has("required"))
				{
					mRequired = tlsDescription.getBoolean("required");
				}
				if (tlsDescription.has("at-start"))
				{
					mAtStart = tlsDescription.getBoolean("at-start");
				}
				if (tlsDescription.has("certificates"))
				{
					JSONArray certificates = tlsDescription.getJSONArray("certificates");
					if (certificates != null)
					{
						int length = certificates.length();
						mCertificates = new ServiceCertificate[length];

						for (int i = 0; i < length; ++i)
						{
							// A malformed certificate throws DiscoveryException from
							// ServiceCertificate, which is not a JSONException and so passes the
							// handler below unchanged.
							mCertificates[i] = new ServiceCertificate(certificates.getJSONObject(i));
						}
					}
				}
			}
			if (entryDescription.has("auth"))
			{
				// Each auth element is read with getString in array order, and an absent key
				// leaves the field null rather than an empty array.
				JSONArray auth = entryDescription.getJSONArray("auth");
				if (auth != null)
				{
					int length = auth.length();
					mAuth = new String[length];
					for (int i = 0; i < length; ++i)
					{
						mAuth[i] = auth.getString(i);
					}
				}
			}
		}
		catch (JSONException e)
		{
			throw new DiscoveryException("Malformed entry object in ServiceDiscovery response.", e);
		}
		name = mName;
		service = mService;
		group = mGroup;
		uri = mUri;
		host = mHost;
		atStart = mAtStart;
		required = mRequired;
		priority = mPriority;
		port = mPort;
		certificates = mCertificates;
		auth = mAuth;
	}


	public final String getService()
	{
		return service;
	}


	public final String getHost()
	{
		return host;
	}


	public final int getPort()
	{
		return port;
	}


	public final URI getUri()
	{
		// The string is parsed on every call, so a value that is not a valid URI makes URI.create
		// throw IllegalArgumentException here, not at construction.
		return uri == null ? null : URI.create(uri);
	}


	public final boolean isRequired()
	{
		return required;
	}


	public final boolean isAtStart()
	{
		return atStart;
	}
}
