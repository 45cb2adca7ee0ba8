/*
 * Collects calendar discovery data from principal property responses into the caller's sets and
 * the owner. Calendar user addresses are taken from the first qualifying response only, stored on
 * the owner, resolved to absolute URIs and attached to each calendar home found in that same
 * response. Each calendar-home-set href becomes a CalendarHomeResource in calendarHomes. Proxy
 * read-for and write-for hrefs are resolved against the principal href and added as strings to
 * proxies.
 */
package org.dmfs.dav;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dmfs.dav.properties.CalendarHomeSetProperty;
import org.dmfs.dav.properties.CalendarUserAddressProperty;
import org.dmfs.dav.properties.ProxyReadForProperty;
import org.dmfs.dav.properties.ProxyWriteForProperty;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.resources.CalendarHomeResource;
import org.dmfs.logging.Logger;

/**
 * Property handler to handle different principal properties of a Dav principal at once.
 * 
 */
final class PrincipalPropertiesHandler implements ResponseVisitor
{
	final CalDavClient owner;
	private final int depth;
	private final Set calendarHomes;
	private final Set proxies;

	PrincipalPropertiesHandler(CalDavClient owner, int depth, Set calendarHomes, Set proxies)
	{
		this.owner = owner;
		this.depth = depth;
		this.calendarHomes = calendarHomes;
		this.proxies = proxies;
	}

	@Override
	public final boolean handleResponse(PropertyResponse response)
	{
		CalendarUserAddressProperty addresses = (CalendarUserAddressProperty) response.getProperty(CalendarUserAddressProperty.propertyName(),
				"urn:ietf:params:xml:ns:caldav");
		// Stays empty unless this call is the one that fills owner.calendarUserAddresses, so homes
		// from later responses get no user addresses.
		List<URI> userAddresses = new ArrayList<URI>(10);
		if (owner.calendarUserAddresses == null && depth > 0 && addresses != null)
		{
			owner.calendarUserAddresses = addresses.getHrefs();

			if (owner.calendarUserAddresses != null)
			{
				for (String address : owner.calendarUserAddresses)
				{
					Logger.debug("org.dmfs.dav.CalDav", "found calendar user address " + address);
					URI userAddressUri = URI.create(address);
					if (!userAddressUri.isAbsolute())
					{
						// Relative addresses are resolved against the response href; absolute
						// ones, such as a mailto: URI, keep their form.
						userAddressUri = response.getHref().resolve(userAddressUri);
					}
					userAddresses.add(userAddressUri);
				}
			}
		}

		URI principalHref = response.getHref();
		CalendarHomeSetProperty calHomeSetProperty = (CalendarHomeSetProperty) response.getProperty(CalendarHomeSetProperty.propertyName(),
				"urn:ietf:params:xml:ns:caldav");
		if (calHomeSetProperty != null)
		{
			for (String href : calHomeSetProperty.getHrefs())
			{
				// Without the slash, resolve would treat the last segment as a file; e.g.
				// "/cal/home" becomes "/cal/home/".
				if (!href.endsWith("/"))
				{
					href += "/";
				}

				// toASCIIString percent-encodes any non-ASCII characters before the URI is rebuilt
				// from the string.
				CalendarHomeResource home = new CalendarHomeResource(URI.create(principalHref.resolve(href).toASCIIString()));
				calendarHomes.add(home);

				for (URI userAddressUri : userAddresses)
				{
					home.addUserAddress(userAddressUri);
				}
			}
		}
		ProxyReadForProperty proxiesProperty = (ProxyReadForProperty) response.getProperty(ProxyReadForProperty.propertyName(), "http://calendarserver.org/ns/");
		// Proxy hrefs are read only when depth is above zero, like the user addresses.
		if (depth > 0 && proxiesProperty != null)
		{
			// found proxy
			for (String href : proxiesProperty.getHrefs())
			{
				// A failure on one href is logged and the loop goes on with the next.
				try
				{
					// Collapses the doubled slash, e.g. "/caldav//users/a/" becomes
					// "/caldav/users/a/"; replace also rewrites any later occurrence in the same
					// href.
					if (href.startsWith("/caldav//users/"))
					{
						href = href.replace("/caldav//users/", "/caldav/users/");
					}
					Logger.debug("org.dmfs.dav.CalDav", "found calendar-proxy-read-for: '" + href + "'");
					proxies.add(principalHref.resolve(href).toASCIIString());
				}
				catch (Exception e)
				{
					Logger.debug("org.dmfs.dav.CalDav", "error during calendar-proxy-read-for scan");
					e.printStackTrace();
				}
			}
		}

		ProxyWriteForProperty proxiesPropertyW = (ProxyWriteForProperty) response.getProperty(ProxyWriteForProperty.propertyName(),
				"http://calendarserver.org/ns/");
		if (depth > 0 && proxiesPropertyW != null)
		{
			// found proxy
			for (String href : proxiesPropertyW.getHrefs())
			{
				try
				{
					if (href.startsWith("/caldav//users/"))
					{
						href = href.replace("/caldav//users/", "/caldav/users/");
					}
					Logger.debug("org.dmfs.dav.CalDav", "found calendar-proxy-write-for: '" + href + "'");
					// Read-for and write-for hrefs share the proxies set, so a principal listed in
					// both is held once, as the Set contract requires.
					proxies.add(principalHref.resolve(href).toASCIIString());
				}
				catch (Exception e)
				{
					Logger.debug("org.dmfs.dav.CalDav", "error during calendar-proxy-write-for scan");
					e.printStackTrace();
				}
			}
		}
		return true;
	}
}
