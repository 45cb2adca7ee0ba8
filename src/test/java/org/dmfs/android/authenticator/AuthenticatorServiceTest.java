/*
 * Tests the account authenticator service the way the system reaches it: by binding
 * AuthenticatorService and calling its IAccountAuthenticator binder directly, with Response
 * capturing the result bundle. The tests check which setup screen addAccount returns for a plain
 * request and for an OAuth2 config. The OAuth2 case is followed through a full sign-in with
 * OAuthAuthenticatorActivityTest's helpers. A last test checks that getAuthToken with a refused
 * refresh token returns a sign-in screen for the same account.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;

import org.dmfs.android.anydav.OAuthAuthenticatorActivityTest;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.dav.RadicaleServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.android.providers.calendar.CalendarProviderStandIn;

import stubs.signin.OAuth2ServerStub;


@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest
{
	/**
	 * Robolectric's AccountManager doesn't call app authenticators, so this goes the way AccountManagerService does: it finds the authenticator
	 * of the account type in the manifest, binds it and asks it to add an account.
	 */
	@Test
	public void addAccountReturnsSetupScreen() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Only services of this package that answer the authenticator action are listed, with
		// meta-data so the authenticator XML resource id can be read.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
			.setPackage(context.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		XmlResourceParser parser = context.getResources().getXml(services.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
		// Skips ahead to the first start tag, the root element that carries the accountType
		// attribute.
		while (parser.next() != XmlResourceParser.START_TAG)
		{
		}
		// The attribute holds a string resource reference, 0 when absent.
		String accountType = context.getString(parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
		assertEquals(context.getString(com.dorrinia.connect.sync.R.string.account_type), accountType);

		Response response = new Response();
		// A null authTokenType makes this a plain request.
		authenticator().addAccount(response, accountType, null, null, new Bundle());

		// The result carries no account but an intent for the generic setup screen of this
		// package.
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals("org.dmfs.android.autodiscovery.SetupActivity", intent.getComponent().getClassName());
		assertEquals(context.getPackageName(), intent.getComponent().getPackageName());
	}


	/**
	 * An OAuth2 config as authTokenType gets the OAuth2 setup, which signs in at the sign-in stand-in in front of Radicale to an account with its
	 * calendars.
	 */
	@Test
	public void addAccountWithOAuth2ConfigReturnsOAuthSetup() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		RadicaleServer radicale = new RadicaleServer();
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("alice", "contacts", "Contacts");
		OAuth2ServerStub server = new OAuth2ServerStub(radicale.url(""), Collections.singletonMap("alice", "secret"));
		// The same OAuth2 config form the setup screen uses, passed as authTokenType; the url
		// option points discovery at the stub.
		String config = "oauth2:" + server.getAuthority() + "#scope=calendar";
		Bundle options = new Bundle();
		options.putString("url", "http://" + server.getAuthority() + "/alice/");

		Response response = new Response();
		authenticator().addAccount(response, context.getString(com.dorrinia.connect.sync.R.string.account_type), config, null, options);
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals("org.dmfs.android.anydav.OAuthAuthenticatorActivity", intent.getComponent().getClassName());
		assertEquals(config, intent.getDataString());

		// Only the calendar picker is answered; with one address book the account is named
		// Contacts, which the count checks.
		OAuthAuthenticatorActivityTest.pick(OAuthAuthenticatorActivityTest.signIn(intent, "alice"), 2, 0);
		assertEquals(1, OAuthAuthenticatorActivityTest.count("calendars", "account_name='Contacts' and calendar_displayName='Work'"));
		server.stop();
		radicale.stop();
	}


	@Test
	public void refusedRefreshTokenLeadsToReauthentication() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The stub is built here without a target or users.
		OAuth2ServerStub server = new OAuth2ServerStub();
		String config = "oauth2:" + server.getAuthority() + "#scope=calendar";
		Account account = new Account("alice@example.com", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		// The stored secret carries the refresh token rt-revoked and the stub's authority, and
		// authtoken_type holds the config, as after a real setup.
		AccountManager.get(context).addAccountExplicitly(account, new OAuth2Secret(context, "rt-revoked", server.getAuthority(), null).toString(), null);
		AccountManager.get(context).setUserData(account, "authtoken_type", config);

		Response response = new Response();
		authenticator().getAuthToken(response, account, config, new Bundle());
		// response already holds the result when getAuthToken returns, so the stub can be stopped
		// before it is checked.
		server.stop();

		// Instead of a token the result is an intent back to the OAuth2 setup, naming the account
		// and carrying the config as data.
		Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals("org.dmfs.android.anydav.OAuthAuthenticatorActivity", intent.getComponent().getClassName());
		assertEquals("alice@example.com", intent.getStringExtra("accountname"));
		assertEquals(config, intent.getDataString());
	}


	/**
	 * Binds the service as the account manager would and wraps the returned binder in the
	 * authenticator interface.
	 */
	private static IAccountAuthenticator authenticator()
	{
		// the caller is the system, which holds this permission
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		return IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticatorService.class).onBind(
			new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/**
	 * Keeps only the last onResult bundle; result stays null if the service answers through
	 * onError or onRequestContinued, which are ignored.
	 */
	private final static class Response extends IAccountAuthenticatorResponse.Stub
	{
		Bundle result;


		@Override
		public void onResult(Bundle value)
		{
			result = value;
		}


		@Override
		public void onRequestContinued()
		{
		}


		@Override
		public void onError(int errorCode, String errorMessage)
		{
		}
	}
}
