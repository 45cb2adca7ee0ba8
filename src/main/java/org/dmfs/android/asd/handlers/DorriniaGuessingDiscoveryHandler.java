/*
 * Guesses a provider from the account's e-mail domain without sending any HTTP request: the domain
 * gets a "mail." prefix unless it already has one, is resolved through DNS, and on success one
 * provider with a CalDAV and a CardDAV service on that host is reported. Any failure to derive or
 * resolve the host returns false without calling the listener. The client argument is not used.
 */
package org.dmfs.android.asd.handlers;

import android.content.Context;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.dmfs.android.autodiscovery.PendingAccount;
import org.dmfs.exceptions.http.NotFoundException;
import org.dmfs.httpclient.HttpRequestExecutor;

public class DorriniaGuessingDiscoveryHandler implements DiscoveryHandler
{

	public DorriniaGuessingDiscoveryHandler()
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
		try
		{
			InetAddress resolvedAddress = null;

			String email = account.getCredentials().userName;
			int pos = email.indexOf('@');
			String domain;
			// Rejects names with no '@', with '@' as the last character, or with no '.' anywhere
			// in the whole string rather than only in the domain. "bob@localhost" is rejected,
			// while "b.ob@host" passes with domain "host".
			if (pos < 0 || pos == email.length() - 1 || email.indexOf('.') < 0)
			{
				domain = null;
			}
			else
			{
				domain = email.substring(pos + 1);
			}

			if (domain == null)
			{
				// no domain to derive a host name from
				new NotFoundException();
				return false;
			}

			// "example.com" becomes "mail.example.com", while "mail.example.com" stays unchanged.
			if (!domain.startsWith("mail."))
			{
				domain = "mail." + domain;
			}

			// An unresolvable name makes getByName throw UnknownHostException, which is handled
			// below by returning false.
			resolvedAddress = InetAddress.getByName(domain);
			if (resolvedAddress == null)
			{
				new NotFoundException();
				return false;
			}

			Provider provider = new Provider();
			provider.services = new ArrayList<ProviderService>(1);
			provider.name = "Dorrinia";

			ProviderService caldavs = new ProviderService();
			provider.services.add(caldavs);
			caldavs.serviceName = "caldavs";
			caldavs.url = URI.create("caldavs://" + domain);

			ProviderService carddavs = new ProviderService();
			provider.services.add(carddavs);
			carddavs.serviceName = "carddavs";
			carddavs.url = URI.create("carddavs://" + domain);

			listener.onProviderFound(account, provider);

			return true;
		}
		catch (UnknownHostException e)
		{
			new NotFoundException();
			return false;
		}
		catch (InterruptedException e)
		{
			new NotFoundException();
			return false;
		}
		catch (ExecutionException e)
		{
			new NotFoundException();
			return false;
		}
	}
}
