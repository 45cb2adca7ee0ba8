/*
 * Checks end to end that a stored password account authenticates at a Radicale server started once
 * for the whole class. propfind stores the credentials as the account password, reads a session
 * back through the password authenticator, and sends a PROPFIND for alice's collection with the
 * session's HTTP authenticator. With the right password execute returns true; with a wrong one the
 * client throws AuthorizationException.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.net.URI;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dav.WebDavClient;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.methods.PropFindRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PasswordAccountTest
{
	private static RadicaleServer radicale;


	@BeforeClass
	public static void start() throws Exception
	{
		radicale = new RadicaleServer();
	}


	@AfterClass
	public static void stop() throws Exception
	{
		radicale.stop();
	}


	/**
	 * Stores a password account, reads its session back and asks Radicale for the user's collection with the session's credentials.
	 */
	private boolean propfind(String password) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Account account = new Account("alice@example.com", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		AccountManager.get(context).addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", password, null).toString(), null);
		// The stored form must not contain the password itself, so a plain-text password would
		// fail here before any request is sent.
		assertFalse(AccountManager.get(context).getPassword(account).contains(password));

		AuthSession session = AuthenticatorFactory.getInstance(context, "password:").sessionFromAccount(context, account);
		WebDavClient client = new WebDavClient(radicale.url("/"));
		client.setAuthenticator(session.getHttpAuthenticator(context));
		// The request targets "/alice/", the user's collection, while the client's base URL is the
		// server root.
		return client.execute(new PropFindRequest(URI.create(radicale.url("/alice/"))));
	}


	@Test
	public void storedPasswordAuthenticatesAtRadicale() throws Exception
	{
		assertTrue(propfind("secret"));
	}


	@Test
	public void wrongPasswordFails() throws Exception
	{
		try
		{
			propfind("wrong");
			fail("collection read with a wrong password");
		}
		catch (AuthorizationException e)
		{
			// expected
		}
	}
}
