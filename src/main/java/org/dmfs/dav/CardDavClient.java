/*
 * Discovers a user's CardDAV address books in two rounds of PROPFIND. First, each principal from
 * findPrincipals is asked at depth 0 for its addressbook-home-set. Then each home is listed at
 * depth 1, and children typed as address books become resources. Every request goes through the
 * private propfind helper, which maps failures onto the client's exceptions.
 */
package org.dmfs.dav;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.dav.acl.AclProperties;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.model.Depth;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.dav.webdav.ValueBuilders;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.davlib.DavContext;
import org.dmfs.davlib.MultistatusResponse;
import org.dmfs.davlib.bodies.PropFindBody;
import org.dmfs.http.entities.XmlEntity;
import org.dmfs.httpclient.RequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.UnauthorizedException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.SetBuilder;

/**
 * A CardDAV client: finds the address books of an account.
 */
public class CardDavClient extends WebDavClient
{
	private final static String CARDDAV = "urn:ietf:params:xml:ns:carddav";

	/**
	 * Key of the CardDAV addressbook-home-set property, read as a set of URIs.
	 */
	private final static DataKey ADDRESSBOOK_HOME_SET = DataKey.create(QualifiedName.get(CARDDAV, "addressbook-home-set"), new SetBuilder(
		ValueBuilders.ADDRESS, '\0'));

	private final DavContext context = new DavContext(new CalDavModel());


	public CardDavClient(String url)
	{
		super(url);
	}


	/**
	 * Lists the address books in the address book homes of the principals found at the user path (or at the well-known and root paths), or in the user
	 * path itself if there is no home.
	 */
	public List<CardDavAddressbookResource> listAddressBooks(String user) throws IOException, DavException, AuthorizationException
	{
		Set<URI> homes = new LinkedHashSet<URI>();
		// The candidate paths are passed in this order: the user path, the well-known CardDAV
		// path, then the server root. A null result skips the home lookup.
		Set<String> principals = findPrincipals(Arrays.asList(user, "/.well-known/carddav", "/"));
		if (principals != null)
		{
			for (String principal : principals)
			{
				PropFindBody body = new PropFindBody(context, Depth.zero);
				body.addProperty(ADDRESSBOOK_HOME_SET);
				for (ResourceResponse response : propfind(URI.create(principal), body).getResponses())
				{
					Set<URI> set = response.getValue(ADDRESSBOOK_HOME_SET);
					for (URI home : set == null ? new LinkedHashSet<URI>() : set)
					{
						homes.add(response.getUri().resolve(home));
					}
				}
			}
		}
		if (homes.isEmpty())
		{
			// If no home was found, the user path, resolved against the base URI, is listed
			// instead.
			homes.add(baseUri.resolve(user));
		}
		List<CardDavAddressbookResource> result = new ArrayList<CardDavAddressbookResource>();
		for (URI home : homes)
		{
			PropFindBody body = new PropFindBody(context, Depth.one);
			body.addProperties(WebDavProperties.RESOURCE_TYPE, WebDavProperties.DISPLAYNAME, AclProperties.CURRENT_USER_PRIVILEGE_SET, ColorProperties.COLOR_STRING);
			for (ResourceResponse response : propfind(home, body).getResponses())
			{
				Set<QualifiedName> types = response.getValue(WebDavProperties.RESOURCE_TYPE);
				// Only responses whose resource type includes the CardDAV addressbook and whose
				// getStatus() is -1 are kept.
				if (types != null && types.contains(QualifiedName.get(CARDDAV, "addressbook")) && response.getStatus() == -1)
				{
					result.add(new CardDavAddressbookResource(response));
				}
			}
		}
		return result;
	}


	private MultistatusResponse propfind(URI uri, PropFindBody body) throws IOException, DavException, AuthorizationException
	{
		try
		{
			return (MultistatusResponse) new RequestExecutor(httpClient).execute(uri, new XmlEntity(body), null);
		}
		catch (UnauthorizedException e)
		{
			throw new AuthorizationException("authorization failed", e);
		}
		catch (UnexpectedStatusException e)
		{
			// An unexpected status gives an empty multistatus, so that principal or home adds no
			// entries instead of failing the whole listing.
			return new MultistatusResponse();
		}
		catch (ProtocolError e)
		{
			throw new DavException("can't send PROPFIND", e);
		}
		catch (ProtocolException e)
		{
			throw new DavException("invalid PROPFIND response", e);
		}
	}
}
