package org.dmfs.android.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;


/**
 * The account authenticator of this app's account type (res/xml/authenticator.xml). New accounts are set up by the setup screen, or by
 * OAuthAuthenticatorActivity for an OAuth2 config as authTokenType; credentials are entered again in AuthenticatorActivity
 * (OAuthAuthenticatorActivity for OAuth2 accounts).
 */
public final class AuthenticatorService extends Service
{
	/**
	 * The setup screen, named by class name.
	 */
	private final static String SETUP_ACTIVITY = "org.dmfs.android.autodiscovery.SetupActivity";

	/**
	 * The screen that asks for the credentials of an existing account (extra "accountname").
	 */
	private final static String AUTHENTICATOR_ACTIVITY = "org.dmfs.android.anydav.AuthenticatorActivity";

	/**
	 * The screen that sets up an OAuth2 account or signs one in again (data: its config URI, the authtoken_type).
	 */
	private final static String OAUTH_ACTIVITY = "org.dmfs.android.anydav.OAuthAuthenticatorActivity";

	private Authenticator authenticator;


	@Override
	public void onCreate()
	{
		super.onCreate();
		authenticator = new Authenticator(this);
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction()) ? authenticator.getIBinder() : null;
	}

	private final static class Authenticator extends AbstractAccountAuthenticator
	{
		private final Context context;


		public Authenticator(Context context)
		{
			super(context);
			this.context = context;
		}


		private Bundle intentResult(String activity, AccountAuthenticatorResponse response)
		{
			Intent intent = new Intent().setClassName(context, activity);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}


		/**
		 * Returns the intent of AuthenticatorActivity, or of OAuthAuthenticatorActivity for an OAuth2 account, for the given account.
		 */
		private Bundle credentialsResult(AccountAuthenticatorResponse response, Account account)
		{
			AccountManager accountManager = AccountManager.get(context);
			String config = accountManager.getUserData(account, "authtoken_type");
			Bundle result = intentResult(config != null && config.startsWith("oauth2:") ? OAUTH_ACTIVITY : AUTHENTICATOR_ACTIVITY, response);
			Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
			intent.putExtra("accountname", account.name);
			intent.putExtra("url", accountManager.getUserData(account, "HOST"));
			intent.putExtra("username", accountManager.getUserData(account, "USER"));
			intent.setData(config == null ? null : Uri.parse(config));
			return result;
		}


		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options)
		{
			if (authTokenType != null && authTokenType.startsWith("oauth2:"))
			{
				Bundle result = intentResult(OAUTH_ACTIVITY, response);
				((Intent) result.getParcelable(AccountManager.KEY_INTENT)).setData(Uri.parse(authTokenType)).putExtra("url", options.getString("url"))
					.putExtra("defaults", options.getBundle("defaults"));
				return result;
			}
			return intentResult(SETUP_ACTIVITY, response);
		}


		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
		{
			return credentialsResult(response, account);
		}


		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			return credentialsResult(response, account);
		}


		/**
		 * Returns the access token of an OAuth2 account. When no token can be had, the credentials must be entered again.
		 */
		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
		{
			Bundle result = new Bundle();
			try
			{
				AuthToken token = AuthenticatorFactory.getInstance(context, authTokenType).tokenFromAccount(context, account);
				if (!(token instanceof OAuth2AuthToken))
				{
					result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
					result.putString(AccountManager.KEY_ERROR_MESSAGE, "no auth token for " + authTokenType);
					return result;
				}
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN, ((OAuth2AuthToken) token).getAccessToken());
				return result;
			}
			catch (AuthTokenException e)
			{
				return credentialsResult(response, account);
			}
			catch (IOException e)
			{
				result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_NETWORK_ERROR);
				result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
				return result;
			}
		}


		@Override
		public String getAuthTokenLabel(String authTokenType)
		{
			return AuthenticatorFactory.getInstance(context, authTokenType).getDisplayName(context);
		}


		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
		{
			Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
			return result;
		}


		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
		{
			throw new UnsupportedOperationException();
		}
	}
}
