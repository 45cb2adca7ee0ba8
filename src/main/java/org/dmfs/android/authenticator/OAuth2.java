package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.URI;

import org.dmfs.android.authenticator.codec.PasswordCodecHelper;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.carddav.lib.StringResources;
import org.dmfs.oauth2.AuthorizationEndpoint;
import org.dmfs.oauth2.OAuth2Provider;
import org.dmfs.oauth2.OAuth2ServiceFactory;
import org.dmfs.oauth2.TokenEndpoint;
import org.dmfs.oauth2.UriParameters;
import org.dmfs.oauth2.errors.OAuth2ProtocolException;
import org.dmfs.oauth2.errors.OAuth2ResponseException;

/**
 * Authenticator for OAuth2 accounts.
 */
public class OAuth2 extends AuthenticatorFactory
{

	/**
	 * The display name for this kind of account.
	 */
	private final String displayName;
	/**
	 * Created by reflection from the class named in the oauth2_service_factory string resource.
	 */
	private OAuth2ServiceFactory serviceFactory;


	public OAuth2(Context context, Uri config) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		super(config);

		// A missing class, or one without a public no-argument constructor, makes the constructor
		// throw. The object is then never built.
		Class<?> factoryClass = Class.forName(context.getString(StringResources.oauth2_service_factory));

		serviceFactory = (OAuth2ServiceFactory) factoryClass.newInstance();

		displayName = context.getString(StringResources.account_display_name);
	}


	/**
	 * Get an authToken from the given secret.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param secret
	 *            The stored secret.
	 * @return An {@link AuthToken}.
	 */
	private AuthToken createAuthToken(Context context, StoredSecret secret) throws IOException, AuthTokenException
	{
		if (!(secret instanceof OAuth2Secret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}
		// Each call builds a new provider and redeems the refresh token again. Tokens are not
		// cached here.
		OAuth2Provider oAuth2Provider = createSession();
		try
		{
			oAuth2Provider.useRefreshToken(((OAuth2Secret) secret).getRefreshToken());
			// Expiry is stored as an absolute time: the current milliseconds plus getExpiresIn().
			// Example: at 1000000 ms with 3600000 it expires at 4600000.
			return new OAuth2AuthToken(context, oAuth2Provider.getAccessToken(), System.currentTimeMillis() + oAuth2Provider.getExpiresIn(), null);
		}
		catch (OAuth2ProtocolException e)
		{
			// Protocol and response errors keep only their message, not the cause.
			throw new AuthTokenException(e.getMessage());
		}
		catch (OAuth2ResponseException e)
		{
			throw new AuthTokenException(e.getMessage());
		}
	}


	/**
	 * Return a display name for this account.
	 */
	@Override
	public final String getDisplayName(Context context)
	{
		return displayName;
	}


	/**
	 * Return an authSession from the result of an auth procedure.
	 * 
	 * @param secret
	 *            The secret returned by the auth. method.
	 */
	@Override
	public final AuthSession sessionFromSecret(Context context, StoredSecret secret) throws IOException, AuthTokenException
	{
		return new OAuth2Session((OAuth2AuthToken) createAuthToken(context, secret), config);
	}


	/**
	 * Return an AuthSession from the result of an auth procedure.
	 * 
	 * @param authToken
	 *            The auth token returned by the auth. method.
	 */
	@Override
	public final AuthSession sessionFromToken(AuthToken authToken)
	{
		// Throws ClassCastException for any token that is not an OAuth2AuthToken.
		return new OAuth2Session((OAuth2AuthToken) authToken, config);
	}


	/**
	 * Extract an authToken from an account.
	 * 
	 * @param account
	 *            An {@link Account}.
	 * @return The {@link AuthToken}.
	 */
	@Override
	protected final AuthToken tokenFromAccount(Context context, Account account) throws IOException, AuthTokenException
	{
		return createAuthToken(context, createSecret(context, account));
	}


	/**
	 * Get a new {@link OAuth2Provider} for this account (token).
	 * 
	 * @return An {@link OAuth2Provider}.
	 */
	public final OAuth2Provider createSession()
	{
		// The config URI's scheme-specific part selects the authorization endpoint, the token
		// endpoint and the client from the service factory.
		URI uri = URI.create(config.toString());
		String schemeSpecificPart = uri.getSchemeSpecificPart();
		AuthorizationEndpoint authorizationEndpoint = serviceFactory.getAuthorizationEndpoint(schemeSpecificPart);
		TokenEndpoint tokenEndpoint = serviceFactory.getTokenEndpoint(schemeSpecificPart);
		// The provider receives the whole config URI, fragment included.
		OAuth2Provider accessTokenApi = new OAuth2Provider(uri, authorizationEndpoint, tokenEndpoint);
		accessTokenApi.setClient(serviceFactory.getClient(schemeSpecificPart));
		return accessTokenApi;
	}


	/**
	 * Extract an {@link AuthSession} from an account.
	 * 
	 * @param account
	 *            An {@link Account}.
	 */
	@Override
	public final AuthSession sessionFromAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		return new OAuth2Session(context, account, config);
	}


	/**
	 * Get the {@link StoredSecret} of the given account.
	 */
	@Override
	public final StoredSecret secretFromAccount(Context context, Account account)
	{
		return createSecret(context, account);
	}


	/**
	 * Create a StoredSecret from a given account.
	 * 
	 * @param account
	 *            The account.
	 */
	private OAuth2Secret createSecret(Context context, Account account)
	{
		String secret = readSecret(context, account);
		try
		{
			OAuth2Secret oAuth2Secret = new OAuth2Secret(secret);
			// make sure it's up to date
			oAuth2Secret.save(context);
			return oAuth2Secret;
		}
		catch (IllegalArgumentException e)
		{
			// Used when the stored value doesn't parse as an OAuth2Secret. The value is then
			// decoded as a bare refresh token, and the scope comes from the "scope" parameter in
			// the config URI fragment.
			String refreshToken = PasswordCodecHelper.INSTANCE.decode(context, secret);
			UriParameters parameters = new UriParameters(config.getEncodedFragment());
			return new OAuth2Secret(context, refreshToken, config.getSchemeSpecificPart(), parameters.get("scope"));
		}
	}
}
