/*
 * Starts a local CalDAV server with an address book and a calendar for the second user. The tests
 * check how an OPTIONS response is read, how a principal is found behind the well-known CalDAV
 * path, how CardDavClient lists address books, and that a rejected password raises
 * AuthorizationException.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class WebDavClientTest
{
	/**
	 * Shared by all tests; started in start and stopped in stop.
	 */
	private static RadicaleServer radicale;


	@BeforeClass
	public static void start() throws Exception
	{
		radicale = new RadicaleServer();
		radicale.addressBook("bob", "contacts", "Contacts");
		radicale.calendar("bob", "work", "Work", "#FF0000FF", "VEVENT");
	}


	@AfterClass
	public static void stop() throws Exception
	{
		radicale.stop();
	}


	@Test
	public void optionsShowsACalDavServer() throws Exception
	{
		WebDavClient client = new WebDavClient(radicale.url("/"));
		OptionsRequest options = new OptionsRequest(URI.create(radicale.url("/")));
		// Execute returns true when the request succeeded, and the headers are then read from the
		// request object.
		assertTrue(client.execute(options));
		assertTrue(options.hasDavCapability("calendar-access"));
		assertTrue(options.allowsMethod("propfind"));
		assertFalse(options.lacksDavHeader());
	}


	@Test
	public void principalIsFoundBehindTheWellKnownRedirect() throws Exception
	{
		WebDavClient client = new WebDavClient(radicale.url("/"));
		client.setCredentials("alice", "secret");
		// The candidate is a path relative to the client's base URL; the redirect there must be
		// followed to the first user's principal.
		Set<String> principals = client.findPrincipals(Arrays.asList("/.well-known/caldav"));
		assertEquals(1, principals.size());
		assertEquals(radicale.url("/alice/"), principals.iterator().next());
		assertEquals("basic", client.getAuthScheme());
	}


	@Test
	public void cardDavListsTheAddressBooksOfTheUser() throws Exception
	{
		CardDavClient client = new CardDavClient(radicale.url("/"));
		client.setCredentials("bob", "builder");
		// The user's home path; the single address book there must be found.
		List<CardDavAddressbookResource> books = client.listAddressBooks("/bob/");
		assertEquals(1, books.size());
		assertEquals("Contacts", books.get(0).getDisplayName());
		assertEquals(radicale.url("/bob/contacts/"), books.get(0).getAndroidUri().toString());
	}


	@Test
	public void wrongPasswordGivesAuthorizationException() throws Exception
	{
		WebDavClient client = new WebDavClient(radicale.url("/"));
		client.setCredentials("alice", "wrong");
		// Credentials are sent with the first request instead of after a challenge, so the wrong
		// password is rejected directly.
		client.setPreemptiveAuth(true);
		try
		{
			client.execute(new org.dmfs.dav.methods.PropFindRequest(URI.create(radicale.url("/alice/"))));
			fail();
		}
		catch (AuthorizationException e)
		{
			// expected
		}
	}
}
