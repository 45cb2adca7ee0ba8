/*
 * Runs OAuth2 CalDAV calendar discovery on its own thread and reports each outcome by posting one
 * runnable to the activity's handler. It builds a CalDavClient for the URL, authenticates with the
 * activity's OAuth2 token and lists the calendars. Results are written straight into the
 * activity's fields: secret, accountName, calendarData and the parallel name, summary, URL and
 * color lists. Success, empty result, authentication, protocol, certificate and other failures
 * each map to their own runnable. File logging is opened at the start and closed in a finally
 * block.
 */
package org.dmfs.android.anydav;

import android.os.Build;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthenticationException;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.logging.Logger;

/**
 * Calendar discovery thread for OAuth2.
 */
final class CalendarDiscoveryThread extends Thread
{
	/**
	 * Tag used by every log entry of this thread.
	 */
	private final static String AUTHENTICATOR_ACTIVITY = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	private final String url;

	final OAuthAuthenticatorActivity activity;


	/**
	 * Takes the activity whose fields receive the results, and the server URL to query.
	 */
	CalendarDiscoveryThread(OAuthAuthenticatorActivity activity, String url)
	{
		this.activity = activity;
		this.url = url;
	}


	@Override
	public final void run()
	{
		// A failure to open the log file is only logged; discovery goes on without it.
		try
		{
			Logger.openLogFile(activity, "1-setup", false);
			Logger.enableFileLogging();
			Logger.setLogLevel(2);
			Logger.info(AUTHENTICATOR_ACTIVITY, "calendar discovery log:");
		}
		catch (IOException e)
		{
			Logger.error(AUTHENTICATOR_ACTIVITY, "couldn't open log file", e);
		}

		// The component types the user enabled; they decide below which calendars are kept.
		boolean enableVtodo = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTasksEnabled(activity);
		boolean enableVevent = org.dmfs.caldav.authenticator.AuthenticatorActivity.isCalendarEnabled(activity);

		CalDavClient client = new CalDavClient(activity, url);
		client.setTimeout(300);

		// set user agent string
		boolean fakeIos = Boolean.parseBoolean(activity.options.getString("fake_ios_user_agent"));
		// parseBoolean is true only for "true", ignoring case, so a missing or other value keeps
		// the app's own user agent.
		if (fakeIos)
		{
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
		}
		else
		{
			client.setUserAgent(activity.getString(R.string.user_agent), new UserAgentInfo(activity.getApplicationContext()));
		}

		// set the certificate if we got one
		if (activity.certificate != null)
		{
			client.setTrustedCertificate(activity.certificate);
		}

		try
		{
			// authenticate
			activity.secret = new OAuth2Secret(activity, activity.oAuth2.getToken(), activity.authTokenType.getSchemeSpecificPart(), null);
			// Wraps the OAuth2 token in a secret stored on the activity, then turns that secret
			// into an HTTP authenticator for the client.
			AuthenticationDelegate authorization = AuthenticatorFactory.getInstance(activity, activity.authTokenType).sessionFromSecret(
				activity, activity.secret).getHttpAuthenticator(activity);

			// When the activity's flag is set, any hostname passes the check.
			if (activity.noHostVerification)
			{
				client.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			client.setTrustStore(new TrustStore(activity).keyStore);
			client.setAuthenticator(authorization);
			client.setPreemptiveAuth(Boolean.parseBoolean(activity.options.getString("preemptive_auth")));

			// workaround for pre ICS
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && activity.certificate != null)
			{
				client.setTrustedCertificate(activity.certificate);
			}

			// If the DAV response check fails, discovery ends here without listing any calendars.
			if (!activity.checkDavResponse(client))
			{
				activity.handler.post(new DiscoveryFinishedRunnable(this));
			}
			else
			{
				activity.calendarData = client.listCalendars(URI.create(url).getRawPath());

				if (activity.calendarData == null)
				{
					Logger.debug(AUTHENTICATOR_ACTIVITY, "no calendars found!");
				}

				// take the account name from the principals
				Set<String> principals = client.getCalendarUserAddressSet();
				// If several principals match the mailto pattern, the last one becomes the account
				// name; with no match, accountName keeps its earlier value.
				if (principals != null)
				{
					for (String principal : principals)
					{
						Matcher m = OAuthAuthenticatorActivity.mailtoPattern.matcher(principal);
						if (m.matches())
						{
							activity.accountName = URLDecoder.decode(m.group(1));
							Logger.info(AUTHENTICATOR_ACTIVITY, "using accountname " + activity.accountName);
						}

					}
				}

				// A null or empty list posts EmptyDiscoveryRunnable; otherwise the parallel lists
				// are rebuilt from scratch.
				if (activity.calendarData != null && activity.calendarData.size() > 0)
				{
					// collect urls that have a supported component
					List<AbstractCalendarResource> toBeRemoved = new ArrayList<>(16);
					// Clearing first keeps these lists from mixing with the results of an earlier
					// discovery run.
					activity.calendarNames.clear();
					activity.summaries.clear();
					activity.urls.clear();
					activity.selectedKeys.clear();
					activity.colors.clear();

					// Random start index into the palette. For example, with 8 colors and a start
					// of 6, calendars without a color get 6, 7 and then 0.
					int color = (int) (Math.random() * OAuthAuthenticatorActivity.colorPalette.length);

					for (AbstractCalendarResource calendar : activity.calendarData)
					{
						Logger.debug(AUTHENTICATOR_ACTIVITY, "found calendar at " + calendar.getDisplayName() + " name: " + calendar.getUri().toString());
						// only store those with supported components
						if ((calendar.supportsComponentType(ComponentType.VTODO) && enableVtodo)
							|| (calendar.supportsComponentType(ComponentType.VEVENT) && enableVevent)
							|| calendar.supportsOnlyComponentType(ComponentType.VTIMEZONE))
						{
							// Each kept calendar adds one entry to each of the four lists, so
							// index k names the same calendar in all of them.
							activity.summaries.add(calendar.getUri().getPath());
							activity.urls.add(calendar.getUri().toString());
							activity.calendarNames.add(calendar.getDisplayName());

							Integer calColor = calendar.getColor();

							if (calColor != null)
							{
								activity.colors.add(calColor);
							}
							else
							{
								// The fallback color is also written back to the resource, so the
								// later setup stores the same color.
								activity.colors.add(OAuthAuthenticatorActivity.colorPalette[color]);
								calendar.setColor(OAuthAuthenticatorActivity.colorPalette[color]);
								color = (color + 1) % OAuthAuthenticatorActivity.colorPalette.length;
							}
						}
						else
						{
							// mark for removal
							toBeRemoved.add(calendar);
						}
					}
					// Removing the rejected calendars keeps calendarData aligned index for index
					// with the lists above; CalendarSetupTask uses that index when checking
					// selectedKeys.
					activity.calendarData.removeAll(toBeRemoved);

					// If every calendar was filtered out, the result is reported apart from an
					// empty server result.
					if (activity.calendarData.size() > 0)
					{
						activity.handler.post(new StartCardDavSetupRunnable(this));
					}
					else
					{
						Logger.error(AUTHENTICATOR_ACTIVITY, "couldn't find calendars");
						activity.handler.post(new NoCalendarsRunnable(this));
					}
				}
				else
				{
					// no calendars found
					activity.handler.post(new EmptyDiscoveryRunnable(this));
				}
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info(AUTHENTICATOR_ACTIVITY, "protocol exception", e);
			activity.handler.post(new ProtocolErrorRunnable(this));
		}
		catch (AuthenticationException e)
		{
			Logger.info(AUTHENTICATOR_ACTIVITY, "authentication failed", e);
			activity.handler.post(new AuthFailedRunnable(this));
		}
		catch (AuthorizationException e)
		{
			Logger.info(AUTHENTICATOR_ACTIVITY, "authentication failed", e);
			// Unlike the AuthenticationException above, this posts the retry variant, which shows
			// the same authentication-failed message.
			activity.handler.post(new AuthFailedRetryRunnable(this));
		}
		catch (HostnameMismatchException e)
		{
			// The certificate is stored before posting, so it is already in place when the
			// runnable runs on the handler's thread.
			activity.retrievedCertificate = e.getCertificate();
			activity.handler.post(new CertificateErrorRunnable(this));
		}
		catch (SSLException e)
		{
			Logger.error(AUTHENTICATOR_ACTIVITY, "ssl error", e);
			// a CertPathValidatorException indicates that the certificate chain couldn't be verified
			Throwable c = e.getCause();
			// Only the chain SSLException, then CertificateException, then
			// CertPathValidatorException is treated as an unverifiable certificate; any other
			// cause posts SslErrorRunnable.
			if (c instanceof CertificateException)
			{
				Throwable c1 = c.getCause();
				if (c1 instanceof CertPathValidatorException)
				{
					CertPath path = ((CertPathValidatorException) c1).getCertPath();

					if (path != null)
					{
						// The first certificate of the path, which for X.509 paths is the target's
						// own, is stored before posting.
						activity.retrievedCertificate = (X509Certificate) path.getCertificates().get(0);
						activity.handler.post(new CertificateTrustRunnable(this));
					}
					else
					{
						// we don't have a certificate
						activity.handler.post(new SslCertMissingRunnable(this));
					}
				}
				else
				{
					activity.handler.post(new SslErrorRunnable(this));
				}
			}
			else
			{
				activity.handler.post(new SslErrorRunnable(this));
			}

		}
		catch (Exception e)
		{
			// Any exception not caught above ends in the generic discovery error.
			Logger.info(AUTHENTICATOR_ACTIVITY, "can't find calendars", e);
			activity.handler.post(new DiscoveryErrorRunnable(this));
		}
		finally
		{
			// Closes the log file whatever the outcome; a failure to close is only logged.
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				Logger.error(AUTHENTICATOR_ACTIVITY, "couldn't close log file", e);
			}
		}
	}

}
