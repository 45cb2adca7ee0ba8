/*
 * Runs address book discovery off the UI thread against one server URL, using settings and
 * credentials held on the owning activity. It opens a setup log, then builds a CardDAV client with
 * proxy, user agent, trust store, authenticator and preemptive-auth flag. Next it checks the DAV
 * resource, lists the address books and stores the parsed map in the activity's addressBooks
 * field. Every outcome, success or any caught failure, posts exactly one runnable to the
 * activity's handler, which reacts on that handler's thread. A certificate found on failure is
 * written to the activity's serverCertificate before the post.
 */
package org.dmfs.android.anydav;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.dav.CardDavClient;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.logging.Logger;

/**
 * Contacts discovery thread.
 */
final class AddressBookDiscoveryThread extends Thread
{
	/**
	 * Owning activity: it supplies settings and credentials, receives the results, and its handler
	 * runs the posted runnables, which reach it through thread.activity.
	 */
	final AuthenticatorActivity activity;

	/**
	 * Server URL to query; its raw path is also the collection path given to listAddressBooks.
	 */
	private final String url;


	@Override
	public final void run()
	{
		try
		{
			// If the log cannot be opened, the failure is only logged and discovery goes on.
			Logger.openLogFile(this.activity, "1-setup", true);
			Logger.enableFileLogging();
			Logger.setLogLevel(2);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "addressbook discovery log:");
		}
		catch (IOException e1)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't open log file", e1);
		}

		CardDavClient client = new CardDavClient(url);
		// This proxy comes from the server options; on old API levels it may be replaced by
		// activity.proxy below.
		client.setProxy(AuthenticatorActivity.getProxyHost(activity, activity.serverOptions));

		// read user-agent from resources
		String userAgent = activity.getString(Strings.user_agent);
		if (!TextUtils.isEmpty(userAgent))
		{
			client.setUserAgent(userAgent, new UserAgentInfo(activity.getApplicationContext()));
		}

		try
		{
			org.dmfs.android.authenticator.AuthSession authMethod = AuthenticatorFactory.getInstance(activity,
				activity.dataUri).sessionFromSecret(activity, activity.secret);
			org.dmfs.android.authenticator.delegate.AuthenticationDelegate credentials = authMethod.getHttpAuthenticator(activity);

			// Hostname checks are switched off only when the activity's noHostVerification flag is
			// set; otherwise no verifier is set here.
			if (activity.noHostVerification)
			{
				client.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			client.setTrustStore(new TrustStore(activity).keyStore);
			client.setAuthenticator(credentials);
			// Boolean.parseBoolean gives true only for "true" in any case; null or any other
			// string gives false.
			client.setPreemptiveAuth(Boolean.parseBoolean(activity.serverOptions.getString("preemptive_auth")));

			// Overrides the proxy set above only below ICE_CREAM_SANDWICH, and only when
			// activity.proxy is non-null.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && activity.proxy != null)
			{
				client.setProxy(activity.proxy);
			}

			// Stops before listing when the URL is not a usable DAV resource, so addressBooks
			// keeps its old value.
			if (!activity.checkDavResource(client))
			{
				// no valid DAV resource
				activity.handler.post(new NoCardDavResourceRunnable(this));
				return;
			}

			activity.addressBooks = AuthenticatorActivity.parseAddressBooks(client.listAddressBooks(URI.create(url).getRawPath()));

			if (activity.addressBooks != null)
			{
				for (String s : activity.addressBooks.keySet())
				{
					Logger.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "found ab at " + s + " name: " + activity.addressBooks.get(s));
				}
			}
			else
			{
				Logger.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "no addressbooks found!");
			}

			// A null map and an empty map both lead to the no-address-books runnable.
			if (activity.addressBooks != null && activity.addressBooks.size() > 0)
			{
				// post a runnable that shows the selectable addressbooks
				activity.handler.post(new ShowAddressBookListRunnable(this));
			}
			else
			{
				// no address books found
				activity.handler.post(new NoAddressBooksRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			activity.handler.post(new ShowProtocolErrorRunnable(this));
		}
		catch (org.dmfs.android.authenticator.AuthenticationFailedException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "authentication failed", e);
			activity.handler.post(new ShowAuthFailedRunnable(this));
		}
		catch (org.dmfs.dav.exceptions.AuthorizationException e)
		{
			// Unlike the authentication failure above, nothing is logged here; both paths end in
			// handleUnauthorized.
			activity.handler.post(new ShowAuthFailedRetryRunnable(this));

		}
		catch (HostnameMismatchException e)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ssl error", e);
			// The certificate is stored before posting, so it is already in place when the posted
			// runnable runs.
			activity.serverCertificate = e.getCertificate();
			activity.handler.post(new ShowSslErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ssl error", e);
			// this could be an untrusted certificate
			Throwable cause = e.getCause();
			// Only an SSLException caused by a CertificateException, itself caused by a
			// CertPathValidatorException, is treated as a certificate problem; any other SSL
			// failure falls through to the generic error.
			if (cause instanceof CertificateException)
			{
				Throwable cause2 = cause.getCause();
				if (cause2 instanceof CertPathValidatorException)
				{
					CertPathValidatorException ve = (CertPathValidatorException) cause2;
					CertPath chain = ve.getCertPath();
					if (chain != null)
					{
						// The first certificate of the failed path is taken as the server
						// certificate.
						activity.serverCertificate = (X509Certificate) chain.getCertificates().get(0);
						activity.handler.post(new ShowCertificateErrorRunnable(this));
					}
					else
					{
						activity.handler.post(new ShowCertificateChainErrorRunnable(this));
					}

					// Returning keeps the generic error below from being posted as well; the
					// finally block still closes the log.
					return;
				}
			}

			activity.handler.post(new ShowGenericErrorRunnable(this));
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", e.toString());
			e.printStackTrace();
			activity.handler.post(new ShowUnknownErrorRunnable(this));
		}
		finally
		{
			// Runs on every exit, including the early returns, so the log opened at the start is
			// closed.
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e1)
			{
				Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't close log file", e1);
			}
		}

	}


	/**
	 * Only stores its arguments; discovery begins when run executes, normally through start().
	 */
	AddressBookDiscoveryThread(final AuthenticatorActivity activity, String uri)
	{
		this.activity = activity;
		this.url = uri;
	}
}
