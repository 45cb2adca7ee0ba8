/*
 * Matches accounts against a fixed provider list read from an XML resource. initialize has to run
 * first to parse that list; after that, discover reports the first provider whose domains contain
 * the account's e-mail domain, and getServiceName maps a domain to a provider name. No network
 * request is made and the client argument is unused.
 */
package org.dmfs.android.asd.handlers;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.dmfs.android.autodiscovery.PendingAccount;
import org.dmfs.android.xml.ConfigContext;
import org.dmfs.exceptions.http.NotFoundException;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlConfigParser;

public class StaticHandler implements DiscoveryHandler
{
	/**
	 * Null until initialize parses successfully; both loops below depend on it being set.
	 */
	private List providers;


	public StaticHandler()
	{
	}


	@Override
	public final String getServiceName(String domain)
	{
		Log.v("##", "getServiceName");
		for(Provider provider: (List<Provider>) providers)
		{
			Log.v("##", "getServiceName  "+provider.name+"   "+provider.domains);
			// Exact, case-sensitive match against the configured domain strings.
			if(provider.domains != null && provider.domains.contains(domain))
			{
				return provider.name;
			}
		}
		return null;
	}


	@Override
	public final void initialize(Context context, int config)
	{
		try
		{
			// config is the resource id of the XML file with the providers.
			XmlConfigParser xmlParser = new XmlConfigParser(context.getResources().getXml(config), new ConfigContext(context, null));
			xmlParser.useModel(Provider.xmlConverter);
			providers = (List) xmlParser.parse(Provider.providersConfig, null, new ParserContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public final boolean discover(HttpRequestExecutor client, PendingAccount account, DiscoveryListener listener)
	{
		try
		{
			for (Provider provider : (List<Provider>) providers)
			{
				if (provider.domains != null)
				{
					List domains = provider.domains;
					String email = account.getCredentials().userName;
					// The domain rules match the guessing handler: no '@', a trailing '@', or no
					// '.' anywhere yields null. The value depends only on the account, although it
					// is recomputed for each provider.
					int pos = email.indexOf('@');
					String domain;
					if (pos >= 0 && pos != email.length() - 1)
					{
						if (email.indexOf('.') < 0)
						{
							domain = null;
						}
						else
						{
							domain = email.substring(pos + 1);
						}
					}
					else
					{
						domain = null;
					}

					// A null domain only matches if the list itself contains null.
					if (domains.contains(domain))
					{
						Log.v("xxxxxxxxxxxxxxxx", provider.name);
						listener.onProviderFound(account, provider);
						// Only the first matching provider is reported, so the order in the XML
						// decides between providers that share a domain.
						return true;
					}
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		catch (ExecutionException e)
		{
		}
		new NotFoundException();
		return false;
	}

}
