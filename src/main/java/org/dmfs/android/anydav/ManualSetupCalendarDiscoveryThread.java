/*
 * Runs the manual setup's calendar discovery off the UI thread. It opens the setup log, configures
 * a CalDAV client from the activity's settings and the entered credentials, lists the calendars at
 * the URL and fills the activity's parallel lists with the usable ones. Each outcome is reported
 * by posting a runnable to activity.handler, which then calls the matching AuthenticatorActivity
 * method on the UI thread. A usable set of calendars leads to StartAddressBookDiscoveryRunnable.
 * The activity fields are written from this thread before the post that reads them, and the log is
 * closed in finally on every path.
 */
package org.dmfs.android.anydav;

import android.os.Build;
import android.text.TextUtils;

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
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.serververification.Verifier;
import org.dmfs.android.serververification.VerifierFactory;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.HostnameMismatchException;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.UserAgentInfo;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.logging.Logger;

/**
 * A thread that performs server communication to find a users calendars.
 */
final class ManualSetupCalendarDiscoveryThread extends Thread
{

	/**
	 * Package visible so that the posted runnables can reach the activity through this thread.
	 */
	final AuthenticatorActivity activity;

	private final String url;
	private final String password;
	private final String accountName;


	@Override
	public final void run()
	{
		// Whether task sync and calendar sync are on. A calendar is kept only if it supports a
		// component type whose sync is on.
		boolean syncTask;
		boolean syncEvent;
		try
		{
			// A failure to open the log file is only logged, and discovery goes on without file
			// logging.
			Logger.openLogFile(activity, "1-setup", false);
			Logger.enableFileLogging();
			Logger.setLogLevel(2);
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "calendar discovery log:");
		}
		catch (IOException e1)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "couldn't open log file", e1);
		}
		syncTask = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTasksEnabled(activity);
		syncEvent = org.dmfs.caldav.authenticator.AuthenticatorActivity.isCalendarEnabled(activity);

		CalDavClient client = new CalDavClient(activity, url);
		client.setTimeout(300);

		Verifier verifier = VerifierFactory.createVerifier(activity);

		// Basic credentials are set only when both name and password are non-empty. The
		// authenticator set further down is configured in either case.
		if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(password))
		{
			client.setCredentials(accountName, password);
		}

		// fake an iOS user agent if the server options ask for it
		if (Boolean.parseBoolean(activity.serverOptions.getString("fake_ios_user_agent")))
		{
			// No UserAgentInfo is passed with this fixed string, unlike the resource user agent in
			// the else branch.
			client.setUserAgent("iOS/5.0.1 (9A405) dataaccessd/1.0", null);
		}
		else
		{
			// read user-agent from resources
			client.setUserAgent(activity.getString(Strings.user_agent), new UserAgentInfo(activity.getApplicationContext()));
		}

		if (activity.proxy != null)
		{
			// set proxy
			client.setProxy(activity.proxy);
		}

		try
		{
			// The auth session comes from activity.dataUri and the stored secret. Failures while
			// building it go through the same catch blocks as network errors.
			org.dmfs.android.authenticator.AuthSession authMethod = AuthenticatorFactory.getInstance(activity,
				activity.dataUri).sessionFromSecret(activity, activity.secret);
			org.dmfs.android.authenticator.delegate.AuthenticationDelegate credentials = authMethod.getHttpAuthenticator(activity);

			if (activity.noHostVerification)
			{
				client.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			client.setTrustStore(new TrustStore(activity).keyStore);
			client.setAuthenticator(credentials);
			client.setPreemptiveAuth(Boolean.parseBoolean(activity.serverOptions.getString("preemptive_auth")));

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && activity.proxy != null)
			{
				client.setProxy(activity.proxy);
			}

			// check DAV
			if (!activity.checkDavResource(client))
			{
				// there is obviously no valid DAV resource, so stop right here
				activity.handler.post(new NoCalDavResourceRunnable(this));
				// Returning here still runs the finally block that closes the log.
				return;
			}

			// caldavData may be null. That case is only logged below and is then handled by the
			// size check as no calendars found.
			activity.caldavData = client.listCalendars(URI.create(url).getRawPath());
			List<String> userAddresses = client.getCalendarUserAddresses();
			if (userAddresses != null && userAddresses.size() > 0)
			{
				// Only the first calendar user address is kept.
				activity.calendarUserAddress = userAddresses.get(0);
			}

			if (activity.caldavData == null)
			{
				Logger.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "no calendars found!");
			}

			Set<String> addresses = client.getCalendarUserAddressSet();
			if (addresses != null)
			{
				// the server told the user name, let's see if it matches the users email address
				String mail = null;
				// A mailto address equal to the entered name, ignoring case, is taken as it is and
				// ends the search. Otherwise the last mailto address seen wins. Example: with the
				// set {mailto:A@x, mailto:b@y}, name B@y gives b@y, while name c@z gives whichever
				// of the two addresses the set yields last.
				for (String address : addresses)
				{
					Matcher m = AuthenticatorActivity.mailtoPattern.matcher(address);
					if (m.matches())
					{
						// there is a mailto entry
						mail = URLDecoder.decode(m.group(1));
						if (accountName.equalsIgnoreCase(mail))
						{
							// the address matches the entered account name, take it and stop looking
							activity.accountName = mail;
							mail = null;
							break;
						}
					}
				}

				if (mail != null)
				{
					activity.accountName = mail;
				}
			}
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "using accountname " + activity.accountName);
			// Calendars that fail the component check are collected here and removed from
			// caldavData only after the loop, because removing them inside the for-each would
			// break the iteration.
			List<AbstractCalendarResource> unusableCalendars = new ArrayList<AbstractCalendarResource>(16);
			if (activity.caldavData != null && activity.caldavData.size() > 0)
			{
				// set up the lists
				activity.calendarNames.clear();
				activity.calendarSummaries.clear();
				activity.calendarUrls.clear();
				activity.selectedKeys.clear();
				activity.calendarColors.clear();

				/*
				 * pick initial color from random position of the color array. Otherwise, we would start with the same color every time the user adds a set
				 * of calendars.
				 */
				int colorIndex = (int) (Math.random() * AuthenticatorActivity.colorPalette.length);
				for (AbstractCalendarResource calendar : activity.caldavData)
				{
					Logger.debug("org.dmfs.caldav.autheticator.AuthenticatorActivity", "found calendar at " + calendar.getDisplayName() + " name: "
						+ calendar.getUri().toString());
					// A calendar is usable if it supports VTODO with task sync on, supports VEVENT
					// with event sync on, or supports only VTIMEZONE. Example: a VTODO-only
					// calendar with task sync off and event sync on is skipped.
					if (!(calendar.supportsComponentType(ComponentType.VTODO) && syncTask || calendar.supportsComponentType(ComponentType.VEVENT)
						&& syncEvent || calendar.supportsOnlyComponentType(ComponentType.VTIMEZONE)))
					{
						unusableCalendars.add(calendar);
						continue;
					}
					activity.calendarSummaries.add(calendar.getUri().getPath());
					activity.calendarUrls.add(calendar.getUri().toString());
					activity.calendarNames.add(calendar.getDisplayName());
					// A server color is kept as it is. A calendar without one gets the next
					// palette color, which is also written back to the resource, so caldavData
					// carries it. Example: with a palette of 8 and a start index of 7, two
					// colorless calendars get entries 7 and 0.
					Integer color = calendar.getColor();
					if (color != null)
					{
						activity.calendarColors.add(color);
					}
					else
					{
						activity.calendarColors.add(AuthenticatorActivity.colorPalette[colorIndex]);
						calendar.setColor(AuthenticatorActivity.colorPalette[colorIndex]);
						colorIndex = (colorIndex + 1) % AuthenticatorActivity.colorPalette.length;
					}
				}

				// The verifier runs only for entered credentials and checks the user address the
				// server reports. A refusal ends discovery before caldavData is pruned.
				if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(password))
				{
					String mail = client.getUserAddress();

					URI.create(url);
					if (!verifier.verify(activity, mail))
					{
						activity.handler.post(new ShowVerificationFailedRunnable(this));
						return;
					}
				}

				// Pruning happens only after verification, so caldavData ends up holding exactly
				// the calendars that were added to the lists.
				activity.caldavData.removeAll(unusableCalendars);

				// calendarSummaries holds one entry per usable calendar, so its size decides
				// between going on and showing the no-syncable-calendars error.
				if (activity.calendarSummaries.size() > 0)
				{
					activity.handler.post(new StartAddressBookDiscoveryRunnable(this, accountName, password));
				}
				else
				{
					// there are no calendars to sync
					activity.handler.post(new NoSyncableCalendarsRunnable(this));
				}
			}
			else
			{
				// no calendars found
				activity.handler.post(new NoCalendarsFoundRunnable(this));
			}
		}
		catch (ClientProtocolException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "protocol exception", e);
			activity.handler.post(new CalendarProtocolErrorRunnable(this));
		}
		catch (org.dmfs.android.authenticator.AuthenticationFailedException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "authentication failed", e);
			activity.handler.post(new ShowCalendarAuthFailedRunnable(this));
		}
		catch (org.dmfs.dav.exceptions.AuthorizationException e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "authentication failed", e);
			activity.handler.post(new ShowCalendarAuthFailedRunnable(this));
		}
		catch (HostnameMismatchException e)
		{
			// The certificate is stored on the activity before the post, so the certificate
			// runnable can show it.
			activity.serverCertificate = e.getCertificate();
			activity.handler.post(new ShowCalendarSslCertificateRunnable(this));
		}
		catch (SSLException e)
		{
			Logger.error("org.dmfs.caldav.autheticator.AuthenticatorActivity", "ssl error", e);
			// this could be an untrusted certificate
			Throwable cause = e.getCause();
			// Only the chain SSLException, then CertificateException, then
			// CertPathValidatorException yields a certificate. The first certificate of the
			// failing path becomes serverCertificate. Any other SSL failure falls through to the
			// generic error.
			if (cause instanceof CertificateException)
			{
				Throwable cause2 = cause.getCause();
				if (cause2 instanceof CertPathValidatorException)
				{
					CertPathValidatorException ve = (CertPathValidatorException) cause2;
					CertPath chain = ve.getCertPath();
					if (chain != null)
					{
						activity.serverCertificate = (X509Certificate) chain.getCertificates().get(0);
						activity.handler.post(new ShowCalendarSslCertificateRunnable(this));
					}
					else
					{
						activity.handler.post(new ShowCalendarGenericErrorRunnable(this));
					}

					// This return keeps the generic error below from being posted a second time.
					return;
				}
			}

			activity.handler.post(new ShowCalendarGenericErrorRunnable(this));
		}
		catch (Exception e)
		{
			Logger.info("org.dmfs.caldav.autheticator.AuthenticatorActivity", "can't find calendars", e);
			activity.handler.post(new ShowCalendarGenericErrorRunnable(this));
		}
		finally
		{
			// Runs on every path, including the early returns and the error paths.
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
	 * Only stores its arguments. Nothing talks to the server until start() runs run() on the new
	 * thread.
	 */
	ManualSetupCalendarDiscoveryThread(final AuthenticatorActivity activity, String calendarUrl, String accountName, String password)
	{
		this.activity = activity;
		this.url = calendarUrl;
		this.accountName = accountName;
		this.password = password;
	}
}
