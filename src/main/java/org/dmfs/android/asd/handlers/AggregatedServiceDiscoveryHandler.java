/*
 * Discovers account services through WebFinger: the account's user name becomes an acct: URI, each
 * discovery response is converted into a Provider and passed to the listener, and the result tells
 * whether at least one provider was reported. Initialization and service-name lookup do nothing
 * here, so discover needs no earlier setup call.
 */
package org.dmfs.android.asd.handlers;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.dmfs.android.autodiscovery.PendingAccount;
import org.dmfs.discovery.DiscoveryException;
import org.dmfs.discovery.DiscoveryResponse;
import org.dmfs.discovery.WebFingerClient;
import org.dmfs.exceptions.http.ResponseException;
import org.dmfs.httpclient.HttpRequestExecutor;

public class AggregatedServiceDiscoveryHandler implements DiscoveryHandler
{

	public AggregatedServiceDiscoveryHandler()
	{
	}


	@Override
	public final void initialize(Context context, int config)
	{
	}


	@Override
	public final String getServiceName(String provider)
	{
		return null;
	}


	@Override
	public final boolean discover(HttpRequestExecutor client, PendingAccount account, DiscoveryListener listener)
	{
		boolean found = false;

		WebFingerClient wfClient = new WebFingerClient(client);
		try
		{
			List<DiscoveryResponse> responses = wfClient.discover(URI.create("acct:" + account.getCredentials().userName));
			// null: the WebFinger answer has no service configuration
			if (responses == null)
			{
				return false;
			}
			// found turns true with the first response; an empty list leaves it false and no
			// listener call happens.
			for (DiscoveryResponse response : responses)
			{
				Provider provider = new Provider(response);
				provider.name = response.getProvider().getName();
				listener.onProviderFound(account, provider);
				found = true;
			}
		}
		catch (DiscoveryException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (ResponseException e)
		{
		}
		catch (URISyntaxException e)
		{
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so code further up the stack still sees the
			// interruption; the method then returns whatever found holds.
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException e)
		{
		}
		// Every caught failure ends here, so a failure after some providers were already reported
		// still returns true.
		return found;
	}

}
