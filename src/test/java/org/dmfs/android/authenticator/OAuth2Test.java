/*
 * Runs the OAuth2 flow against a stub server. signIn follows the authorization step to a redirect
 * and exchanges it for a refresh token. account() stores that token as an OAuth2Secret password,
 * and sessionFromAccount trades it for an access token. setUp builds the "oauth2:" config string
 * only after the stub has started, because it needs the stub's authority, and both the provider
 * and the factory are created from that string. The tests check that the stored password does not
 * show the refresh token, that the access token expires one hour after the exchange, and that an
 * unknown refresh token surfaces the server's invalid_grant error.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.oauth2.OAuth2Provider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.signin.OAuth2ServerStub;


@RunWith(RobolectricTestRunner.class)
public class OAuth2Test
{
	private OAuth2ServerStub server;
	private Context context;
	private String config;


	@Before
	public void setUp() throws Exception
	{
		server = new OAuth2ServerStub();
		context = RuntimeEnvironment.getApplication();
		// The fragment carries the requested scope, the same "calendar" scope that account()
		// stores in the secret.
		config = "oauth2:" + server.getAuthority() + "#scope=calendar";
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	private Account account(String refreshToken)
	{
		Account account = new Account("alice@example.com", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		AccountManager.get(context).addAccountExplicitly(account,
			new OAuth2Secret(context, refreshToken, server.getAuthority(), "calendar").toString(), null);
		return account;
	}


	/**
	 * Signs alice in at the service's sign-in page and returns the refresh token granted for the code it redirects with.
	 */
	private String signIn() throws Exception
	{
		OAuth2Provider provider = new OAuth2(context, Uri.parse(config)).createSession();
		// authorize(null) returns the authorization URL; "&login=alice" makes the stub sign alice
		// in without a form.
		HttpURLConnection page = (HttpURLConnection) new URL(provider.authorize(null) + "&login=alice").openConnection();
		// Redirects must not be followed, so that the Location header of the sign-in response can
		// be read and checked against the provider's redirect URL.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		assertTrue(redirect, redirect.startsWith(provider.getRedirectUrl()));
		// The redirect URL, which carries the code, is passed back so the provider can complete
		// the exchange before getToken is called.
		provider.authorize(redirect);
		return provider.getToken();
	}


	@Test
	public void storedRefreshTokenGivesAccessTokenThatAuthenticates() throws Exception
	{
		String refreshToken = signIn();
		Account account = account(refreshToken);
		assertFalse(AccountManager.get(context).getPassword(account).contains(refreshToken));

		// The timestamp is taken before the session exists, so the window runs from before plus
		// 3600000 ms to the current time plus 3600000 ms. That window holds a one-hour lifetime
		// however long the exchange took.
		long before = System.currentTimeMillis();
		AuthSession session = AuthenticatorFactory.getInstance(context, config).sessionFromAccount(context, account);
		OAuth2AuthToken token = (OAuth2AuthToken) session.getAuthToken();
		assertTrue(token.getExpiresAt() >= before + 3600000 && token.getExpiresAt() <= System.currentTimeMillis() + 3600000);

		DefaultHttpClient client = new DefaultHttpClient();
		session.getHttpAuthenticator(context).authenticate(client);
		// The userinfo endpoint is expected to answer with alice's name only when the access token
		// is sent.
		assertEquals("alice", EntityUtils.toString(client.execute(new HttpGet("http://" + server.getAuthority() + "/userinfo")).getEntity()));
	}


	@Test
	public void unknownRefreshTokenFails() throws Exception
	{
		try
		{
			// The stub never issued "rt-revoked", so the failure already happens while the session
			// is created, not later when a token is used.
			AuthenticatorFactory.getInstance(context, config).sessionFromAccount(context, account("rt-revoked"));
			fail("session from unknown refresh token");
		}
		catch (AuthTokenException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("invalid_grant"));
		}
	}
}
