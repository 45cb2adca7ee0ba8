/*
 * Authenticator factory for client-certificate accounts: it turns a ClientCertSecret, a stored
 * AuthToken or an Android Account into a ClientCertSession built with the factory's config URI. A
 * secret read from an account is parsed into a ClientCertSecret and saved back, and tokens carry
 * the key alias, key password, store name and store password. The display name is read once from
 * string resources in the constructor.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;

public class ClientCert extends AuthenticatorFactory
{
	/**
	 * The display name for this kind of account.
	 */
	private final String displayName;


	public ClientCert(Context context, Uri config)
	{
		super(config);
		displayName = context.getString(org.dmfs.carddav.lib.StringResources.account_display_name);
	}


	@Override
	public final String getDisplayName(Context context)
	{
		return displayName;
	}


	@Override
	public final AuthSession sessionFromSecret(Context context, StoredSecret secret)
	{
		// Any other secret type is rejected with an IllegalArgumentException that names the type.
		if (secret instanceof ClientCertSecret)
		{
			return new ClientCertSession(
				new ClientCertAuthToken(context, ((ClientCertSecret) secret).getAlias(), ((ClientCertSecret) secret).getKeyPassword(), ((ClientCertSecret) secret).getStoreName(), ((ClientCertSecret) secret).getStorePassword()),
				config);
		}
		throw new IllegalArgumentException("invalid secret type " + secret.getType());
	}


	@Override
	public final AuthSession sessionFromToken(AuthToken authToken)
	{
		// A token of another class fails the cast with ClassCastException.
		return new ClientCertSession((ClientCertAuthToken) authToken, config);
	}


	@Override
	protected final AuthToken tokenFromAccount(Context context, Account account)
	{
		ClientCertSecret secret = createSecret(context, account);

		// createSecret has already saved this secret, so this path saves it a second time.
		secret.save(context);
		return new ClientCertAuthToken(context, secret.getAlias(), secret.getKeyPassword(), secret.getStoreName(), secret.getStorePassword());
	}


	@Override
	public final AuthSession sessionFromAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		// The session is built straight from the account; tokenFromAccount is not used on this
		// path.
		return new ClientCertSession(context, account, config);
	}


	@Override
	public final StoredSecret secretFromAccount(Context context, Account account)
	{
		return createSecret(context, account);
	}


	private static ClientCertSecret createSecret(Context context, Account account)
	{
		// readSecret comes from the base class; the parsed secret is written back at once.
		ClientCertSecret secret = new ClientCertSecret(readSecret(context, account));
		secret.save(context);
		return secret;
	}
}
