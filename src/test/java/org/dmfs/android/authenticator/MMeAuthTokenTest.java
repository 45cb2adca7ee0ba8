/*
 * Tests the password authenticator against a stub settings server that is reached through a system
 * property. Valid credentials yield an MMeAuthToken whose HTTP authenticator satisfies the stub's
 * calendar endpoint. A bare encoded password is combined with the USER user data. Refused
 * credentials fall back to a UserCredentialsAuthToken. setUp starts the stub with one user and
 * sets the property before any session is built, and tearDown clears it and stops the stub so that
 * no later test sees a stale URL.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.codec.PasswordCodecHelper;
import org.dmfs.android.authenticator.mme.AccountSettingsFactory;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.signin.MMeSettingsServerStub;


@RunWith(RobolectricTestRunner.class)
public class MMeAuthTokenTest
{
	private MMeSettingsServerStub server;
	private Context context;


	@Before
	public void setUp() throws Exception
	{
		server = new MMeSettingsServerStub();
		server.addUser("bob", "builder");
		// The property must be set before a session is created, because the password authenticator
		// looks up account settings from this URL.
		System.setProperty(AccountSettingsFactory.SERVICE_URL_PROPERTY, server.getSettingsUrl());
		context = RuntimeEnvironment.getApplication();
	}


	@After
	public void tearDown()
	{
		System.clearProperty(AccountSettingsFactory.SERVICE_URL_PROPERTY);
		server.stop();
	}


	private AuthSession session(String password) throws Exception
	{
		// Builds the session from an in-memory secret without storing an account, so only the
		// token lookup is exercised.
		return AuthenticatorFactory.getInstance(context, "password:").sessionFromSecret(context, new UserCredentialsSecret(context, "bob", password, null));
	}


	@Test
	public void accountSettingsAnswerMobileMeChallenge() throws Exception
	{
		AuthSession session = session("builder");
		assertTrue(session.getAuthToken() instanceof org.dmfs.android.authenticator.secrets.MMeAuthToken);

		DefaultHttpClient client = new DefaultHttpClient();
		session.getHttpAuthenticator(context).authenticate(client);
		// The test expects the response body to be the signed-in user's name, which only happens
		// if the client sent credentials the stub accepts.
		assertEquals("bob", EntityUtils.toString(client.execute(new HttpGet("http://" + server.getAuthority() + "/calendars/")).getEntity()));
	}


	@Test
	public void bareStoredPasswordIsReadWithUserFromUserData() throws Exception
	{
		Account account = new Account("bob@example.com", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		// Only the encoded password is stored, not a full secret string; the user name has to come
		// from the USER user data set below.
		AccountManager.get(context).addAccountExplicitly(account, PasswordCodecHelper.INSTANCE.encode(context, "builder"), null);
		AccountManager.get(context).setUserData(account, "USER", "bob");

		AuthSession session = AuthenticatorFactory.getInstance(context, "password:").sessionFromAccount(context, account);
		assertTrue(session.getAuthToken() instanceof org.dmfs.android.authenticator.secrets.MMeAuthToken);
	}


	@Test
	public void refusedCredentialsFallBackToUserCredentials() throws Exception
	{
		// With a refused password the session still gives a token, and it carries the username and
		// password exactly as they were given.
		UserCredentialsAuthToken token = (UserCredentialsAuthToken) session("wrong").getAuthToken();
		assertEquals("bob", token.getUsername());
		assertEquals("wrong", token.getPassword());
	}
}
