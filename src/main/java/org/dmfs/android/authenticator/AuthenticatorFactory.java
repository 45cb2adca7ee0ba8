package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;


/**
 * Creates the {@link AuthSession}s of one kind of account. The kind is the scheme of the account's config URI (user data "authtoken_type"):
 * "password:" for user name and password, "oauth2:&lt;service&gt;#scope=…" for OAuth2, "clientcert:" for client certificates.
 */
public abstract class AuthenticatorFactory
{
	private final static Map<String, String> FACTORIES = new HashMap<String, String>();

	static
	{
		FACTORIES.put("password", "org.dmfs.android.authenticator.MMeAuthToken");
		FACTORIES.put("oauth2", "org.dmfs.android.authenticator.OAuth2");
		FACTORIES.put("clientcert", "org.dmfs.android.authenticator.ClientCert");
	}

	/**
	 * The config URI of the account.
	 */
	protected final Uri config;


	protected AuthenticatorFactory(Uri config)
	{
		this.config = config;
	}


	/**
	 * Returns the factory for the given config URI.
	 * 
	 * @throws IllegalArgumentException
	 *             if no factory serves the URI's scheme.
	 */
	public static AuthenticatorFactory getInstance(Context context, Uri config)
	{
		String factory = FACTORIES.get(config.getScheme());
		if (factory == null)
		{
			throw new IllegalArgumentException("no authenticator for " + config);
		}
		try
		{
			return (AuthenticatorFactory) Class.forName(factory).getConstructor(Context.class, Uri.class).newInstance(context, config);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("can't create authenticator for " + config, e);
		}
	}


	public static AuthenticatorFactory getInstance(Context context, String config)
	{
		return getInstance(context, Uri.parse(config));
	}


	/**
	 * Returns the stored secret of the given account, as written by {@link StoredSecret#toString()}.
	 */
	protected static String readSecret(Context context, Account account)
	{
		return AccountManager.get(context).getPassword(account);
	}


	public abstract String getDisplayName(Context context);


	public abstract AuthSession sessionFromSecret(Context context, StoredSecret secret) throws IOException, AuthTokenException;


	public abstract AuthSession sessionFromToken(AuthToken authToken);


	protected abstract AuthToken tokenFromAccount(Context context, Account account) throws IOException, AuthTokenException;


	public abstract AuthSession sessionFromAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException;


	public abstract StoredSecret secretFromAccount(Context context, Account account);
}
