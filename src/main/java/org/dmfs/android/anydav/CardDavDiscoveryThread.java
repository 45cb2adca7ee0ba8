/*
 * Lists the CardDAV address books at one URL using the OAuth2 activity's settings and stored
 * secret, and runs off the UI thread. Every outcome goes back to the UI thread through
 * activity.handler. On success the address books are stored in activity.addressBooks and
 * selectCalendars is posted. Each kind of failure posts its own error dialog instead. The client
 * has to be fully set up (user agent, certificate, hostname verifier, trust store, authenticator
 * and preemptive auth) before listAddressBooks is called, because the listing uses that setup.
 */
package org.dmfs.android.anydav;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthenticationException;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.logging.Logger;

/**
 * Address book discovery thread for OAuth2: lists the address books at the CardDAV URL with the account's token, then lets the user pick the
 * calendars.
 */
final class CardDavDiscoveryThread extends Thread
{
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	private final OAuthAuthenticatorActivity activity;

	private final String url;


	CardDavDiscoveryThread(OAuthAuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		CardDavClient client = new CardDavClient(url);
		client.setUserAgent(activity.getString(R.string.user_agent), new UserAgentInfo(activity.getApplicationContext()));
		if (activity.certificate != null)
		{
			client.setTrustedCertificate(activity.certificate);
		}
		try
		{
			if (activity.noHostVerification)
			{
				client.setHostnameVerifier(new AllowAllHostnameVerifier());
			}
			client.setTrustStore(new TrustStore(activity).keyStore);
			// The authenticator is built from the activity's auth token type and stored secret. A
			// failure here lands in the same catch blocks as a failure while listing.
			client.setAuthenticator(AuthenticatorFactory.getInstance(activity, activity.authTokenType).sessionFromSecret(activity, activity.secret)
				.getHttpAuthenticator(activity));
			// Boolean.parseBoolean gives false for a missing or non-"true" preemptive_auth option,
			// so preemptive auth is off unless it is set explicitly.
			client.setPreemptiveAuth(Boolean.parseBoolean(activity.options.getString("preemptive_auth")));

			// A LinkedHashMap keeps the server's order. It is keyed by the Android URI string, so
			// a duplicate URI keeps its first position and takes the last display name.
			Map<String, String> addressBooks = new LinkedHashMap<String, String>();
			for (CardDavAddressbookResource addressBook : client.listAddressBooks(URI.create(url).getRawPath()))
			{
				Logger.debug(TAG, "found ab at " + addressBook.getAndroidUri() + " name: " + addressBook.getDisplayName());
				addressBooks.put(addressBook.getAndroidUri().toString(), addressBook.getDisplayName());
			}
			activity.addressBooks = OAuthAuthenticatorActivity.toBundle(addressBooks);
			activity.handler.post(activity::selectCalendars);
		}
		catch (AuthenticationException | AuthorizationException e)
		{
			Logger.info(TAG, "authentication failed", e);
			activity.handler.post(() -> OAuthAuthenticatorActivity.showAuthFailed(activity));
		}
		catch (HostnameMismatchException e)
		{
			// The certificate is stored on the activity before the post, so showCertificateError
			// can read it there on the UI thread.
			activity.retrievedCertificate = e.getCertificate();
			activity.handler.post(() -> OAuthAuthenticatorActivity.showCertificateError(activity));
		}
		catch (SSLException e)
		{
			Logger.error(TAG, "ssl error", e);
			activity.handler.post(() -> OAuthAuthenticatorActivity.showDiscoveryError(activity));
		}
		catch (Exception e)
		{
			// Exception is caught last, so any failure the earlier catch blocks don't match ends
			// in the same discovery error as an SSL error.
			Logger.info(TAG, "can't find address books", e);
			activity.handler.post(() -> OAuthAuthenticatorActivity.showDiscoveryError(activity));
		}
	}
}
