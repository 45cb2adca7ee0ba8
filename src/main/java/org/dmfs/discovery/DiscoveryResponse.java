/*
 * Turns the JSON root of a service-discovery response into one ServiceProvider and an array of
 * ServiceEntry objects, one per element of "entries", in the same order. Malformed JSON surfaces
 * as DiscoveryException, whether it comes from this constructor or from the nested constructors.
 */
package org.dmfs.discovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a <code>DiscoveryResponse</code> object.
 * 
 * @see WebFingerClient
 * 
 */
public final class DiscoveryResponse
{
	private final String uri;
	private final ServiceProvider provider;
	private final ServiceEntry[] entries;


	public DiscoveryResponse(String uri, JSONObject response) throws DiscoveryException
	{
		ServiceProvider mProvider;
		ServiceEntry[] mEntries = null;
		this.uri = uri;
		try
		{
			// Both "provider" and "entries" are required, since a missing key makes org.json throw
			// JSONException, which is rethrown below as DiscoveryException.
			mProvider = new ServiceProvider(response.getJSONObject("provider"));
			JSONArray jsonEntries = response.getJSONArray("entries");
			if (jsonEntries != null)
			{
				int length = jsonEntries.length();
				mEntries = new ServiceEntry[length];
				for (int i = 0; i < length; ++i)
				{
					mEntries[i] = new ServiceEntry(jsonEntries.getJSONObject(i));
				}
			}
		}
		catch (JSONException e)
		{
			throw new DiscoveryException("Malformed response root object in ServiceDiscovery response.", e);
		}
		provider = mProvider;
		entries = mEntries;
	}


	public final ServiceProvider getProvider()
	{
		return provider;
	}


	public final ServiceEntry[] getEntries()
	{
		return entries;
	}
}
