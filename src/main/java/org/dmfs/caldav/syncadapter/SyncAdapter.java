/*
 * Runs a calendar sync for one account. onPerformSync reads account user data and shared
 * preferences into static flags and a time window, and may first refresh the list of collections
 * through updateCalendars. It then walks the local calendars and, for each one, builds a
 * CalDavClient or WebCalClient, checks write privileges and sends pending name or colour changes.
 * It then uses the stored sync token or CTag to decide whether events must be exchanged, and runs
 * a SyncVisitor between the remote collection and the local events. updateCalendars matches the
 * server's collection list against the local calendars, adding, updating and deleting them. The
 * remaining static helpers build authentication, read CTags and turn pending operations into a
 * PROPPATCH body.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.davpush.properties.PushClient;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.bugNotifications.BugReport;
import org.dmfs.calendarsync.CalendarInfo;
import org.dmfs.calendarsync.CalendarSyncClient;
import org.dmfs.calendarsync.EventsSource;
import org.dmfs.calendarsync.ResourceDescriptor;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.ArrayResources;
import org.dmfs.caldav.lib.BoolResources;
import org.dmfs.caldav.lib.StringResources;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.model.PropertyUpdate;
import org.dmfs.dav.model.SyncProperties;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.dav.resources.PrivilegeChecker;
import org.dmfs.davsync.DavResourceSource;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.icalendar.ICalendarConfig;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.visit.IndexVisitable;
import org.dmfs.visit.SyncVisitor;
import org.dmfs.webcal.WebCalClient;
import org.dmfs.webcal.WebCalResource;

/**
 * context, accountManager, accountExists, requestResync and isReadOnlyForced are not declared here
 * and come from BaseSyncAdapter. The public static flags are rewritten on each regular sync pass,
 * before any calendar is processed, so they hold the settings of the most recent run.
 */
public final class SyncAdapter extends BaseSyncAdapter
{

	/**
	 * Set to context.getPackageName() during each regular sync, before the calendar loop starts.
	 */
	public static String packageName;

	/**
	 * The maximum number of events to sync in one set.
	 */
	private final static int syncSetSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;

	/**
	 * The account's "sync_attendees" user data wins when present; otherwise the "sync_attendees"
	 * preference is used, defaulting to false. It is forced to false for the rest of the run when
	 * the attendee column check fails.
	 */
	public static boolean syncAttendees = false;
	/**
	 * Read only from the "remove_0_alarms" preference, defaulting to false.
	 */
	public static boolean removeZeroAlarms = false;
	/**
	 * Read only from account user data, so a missing "enforce_dtend" value parses to false.
	 */
	public static boolean enforceDtend = false;
	/**
	 * Read from the "fix_event_state" preference; unlike the other preference flags it defaults to
	 * true.
	 */
	public static boolean fixEventState = false;
	/**
	 * Read from the "report_broken_events" preference, defaulting to false.
	 */
	public static boolean reportBrokenEvents = false;
	/**
	 * Resolution order: account user data, then the preference of the same name, then the
	 * add_apple_default_alarm boolean resource.
	 */
	public static boolean addAppleDefaultAlarm = false;
	/**
	 * Starts true on API 16 and later. This class only ever sets it to false, when the custom-app
	 * columns are missing, so once cleared it stays false while the process lives.
	 */
	public static boolean syncAttachments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;


	public SyncAdapter(Context context)
	{
		super(context, true);
	}


	/**
	 * Returns true right after an initialisation or collection-only sync, and also when the
	 * account disappears mid-sync. Otherwise it returns the AND of every visited calendar's sync
	 * result, and false when any client reported needsResync. Any unhandled exception propagates
	 * after the push client is unbound.
	 */
	@Override
	public boolean onPerformSync(Account account, Bundle extras, String authority, AuthToken authToken) throws Exception
	{

		/*
		 * determine if we can sync tasks on this account and create a warning if necessary
		 */
		if ((AuthenticatorActivity.getTaskApps(context).size() == 0)
			&& (context.getResources().getStringArray(ArrayResources.task_apps).length > 0))
		{
			// no task app found
			Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "task app not found");
			// Fires when no task app is installed but the task_apps resource lists at least one.
			// It posts a silent, persistent, auto-cancelling notification that cannot be reported,
			// and it does so on every sync while this condition holds.
			new BugReport(context)
				.setTitle(StringResources.task_app_missing_title)
				.setTicker(StringResources.task_app_missing_text)
				.setText(StringResources.task_app_missing_text)
				.setActionLabel(StringResources.task_app_missing_action)
				.setMessage(context.getString(StringResources.task_app_missing_message, context.getString(StringResources.app_name)))
				.setAutoCancel(true)
				.silent()
				.setTag("task_app_notification")
				.setNotificationId(12389723)
				.persistent()
				.setReportable(false)
				.post();

			// A negative value tells the sync framework that syncability for the tasks authority
			// is unknown, so that authority is not synced as enabled for this account.
			ContentResolver.setIsSyncable(account, "org.dmfs.tasks", -1);
		}

		/*
		 * Intialise some things
		 */
		String pushSetting = accountManager.getUserData(account, "enable_push");
		// fall back to the default push setting if the account doesn't specify one
		boolean isPush = Boolean.parseBoolean(pushSetting) || (pushSetting == null && Boolean.parseBoolean(context.getString(StringResources.enable_push_default)));

		// isPush example: "true" gives true; "false" gives false; null falls back to the
		// enable_push_default string resource. The client is loaded here and unbound in the outer
		// finally, so every return path and every thrown exception releases it.
		PushClient pushClient = new PushClient(context, account, authority);
		try
		{
			pushClient.load();

			Resources res = context.getResources();

			/*
			 * Process special bundle data
			 */
			Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", TextUtils.join(", ", extras.keySet()));

			// query this once at the beginning
			final boolean preemptiveAuth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));

			/*
			 * check the user agent
			 */
			String customAgent = accountManager.getUserData(account, "fake_user_agent");

			// An initialisation sync waits five seconds and fetches the collection list. It then
			// marks the authority syncable with automatic sync on, and returns without syncing any
			// events.
			if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE))
			{
				/*
				 * this is an initialisation sync, we need to get the list of calendars
				 */
				Thread.sleep(5000);

				// initial sync, add all calendars
				updateCalendars(account, authToken, customAgent, preemptiveAuth);

				// enable sync for this account
				ContentResolver.setIsSyncable(account, authority, 1);
				ContentResolver.setSyncAutomatically(account, authority, true);
				return true;
			}
			else if (extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false))
			{
				// An explicit collection refresh returns right after updateCalendars. Unlike the
				// daily refresh below, its exceptions are not caught.
				updateCalendars(account, authToken, customAgent, preemptiveAuth);
				return true;
			}
			else
			{
				// update the collection at most once per day
				String lastSync = accountManager.getUserData(account, "last_calendar_collection_sync");
				// Refreshes when the timestamp is missing, not all digits, or more than 86,400,000
				// ms old. Example: a stored value of 1000 gives 1000 + 86,400,000, which is below
				// the current epoch time, so the refresh runs.
				if (lastSync == null || !TextUtils.isDigitsOnly(lastSync) || Long.parseLong(lastSync) + 24 * 60 * 60 * 1000 < System.currentTimeMillis())
				{
					Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "syncing collections");
					try
					{
						// Errors are swallowed here. updateCalendars writes the timestamp only
						// after a successful pass, so a failed refresh is retried on the next run.
						updateCalendars(account, authToken, customAgent, preemptiveAuth);
					}
					catch (Exception e)
					{
						// ignore errors, the collection sync is retried on the next run
					}
				}
			}

			// In upload mode, calendars with no local changes are skipped unless this is a
			// long-term or pending-operations sync.
			boolean upload = extras.getBoolean("upload", false);

			// When set, only calendars with pending operations are processed, and each one stops
			// right after its PROPPATCH.
			boolean syncPendingOperations = extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", false);

			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter","Sync pending operations ... " + syncPendingOperations);

			// A "sync_window" extra equal to "long_term" selects the long_term_* range keys and
			// the sync_everything_long_term setting. It also makes the CTag path run even when the
			// CTag is unchanged.
			boolean longTermSync = "long_term".equals(extras.get("sync_window"));

			Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "is Upload: " + upload);

			// The name "<package>_preferences" is the file used by Android's default shared
			// preferences, so values set in the app's settings screens are read here.
			SharedPreferences preferences = context.getSharedPreferences(new StringBuilder(context.getApplicationContext().getPackageName()).append("_preferences").toString(), Context.MODE_PRIVATE);

			// The account value overrides the global preference whenever the user data key exists,
			// even when it is "false".
			syncAttendees = accountManager.getUserData(account, "sync_attendees") != null ? Boolean.parseBoolean(accountManager.getUserData(account, "sync_attendees")) : preferences
				.getBoolean("sync_attendees", false);
			removeZeroAlarms = preferences.getBoolean("remove_0_alarms", false);
			fixEventState = preferences.getBoolean("fix_event_state", true);
			// Same precedence as syncAttendees, with the add_apple_default_alarm boolean resource
			// as the last fallback.
			addAppleDefaultAlarm = accountManager.getUserData(account, "add_apple_default_alarm") != null ? Boolean.parseBoolean(accountManager.getUserData(
				account, "add_apple_default_alarm")) : preferences.getBoolean("add_apple_default_alarm", res.getBoolean(BoolResources.add_apple_default_alarm));

			ICalendarConfig.init(context);

			// The account's base URL; below it only decides whether webcal calendars get
			// credentials.
			String url = accountManager.getUserData(account, "URL");

			String vevent_version = accountManager.getUserData(account, "VERSION");

			// Uses account user data only, so an absent value parses to false.
			enforceDtend = Boolean.parseBoolean(accountManager.getUserData(account, "enforce_dtend"));

			reportBrokenEvents = preferences.getBoolean("report_broken_events", false);

			// Both ranges are in milliseconds, since they are added to and subtracted from
			// toMillis values.
			long sync_range_past = 0;
			long sync_range_future = 0;

			String sync_rp = null;
			String sync_rf = null;
			boolean syncWholeCalendar;

			// Both branches use the same precedence: user data decides when present, otherwise a
			// boolean resource.
			if (longTermSync)
			{
				sync_rp = accountManager.getUserData(account, "long_term_sync_range_past");
				sync_rf = accountManager.getUserData(account, "long_term_sync_range_future");
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "running long term sync");
				String userData = accountManager.getUserData(account, "sync_everything_long_term");
				// A non-null user data value decides alone; the resource default applies only when
				// the key is missing.
				syncWholeCalendar = (userData != null && Boolean.parseBoolean(userData))
					|| (userData == null && res.getBoolean(BoolResources.sync_everything_long_term));
			}
			else
			{
				sync_rp = accountManager.getUserData(account, "SYNCRANGEPAST");
				sync_rf = accountManager.getUserData(account, "SYNCRANGEFUTURE");
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "running regular sync");
				String userData = accountManager.getUserData(account, "sync_everything_regular");
				syncWholeCalendar = (userData != null && Boolean.parseBoolean(userData))
					|| (userData == null && res.getBoolean(BoolResources.sync_everything_regular));
			}

			try
			{
				// Long.parseLong throws NumberFormatException for null as well as for non-numeric
				// text, so a missing setting also falls back to the string resource default.
				sync_range_past = Long.parseLong(sync_rp);
			}
			catch (NumberFormatException e)
			{
				sync_range_past = Long.parseLong(context.getString(StringResources.sync_range_past_default));
			}

			try
			{
				sync_range_future = Long.parseLong(sync_rf);
			}
			catch (NumberFormatException e)
			{
				sync_range_future = Long.parseLong(context.getString(StringResources.sync_range_future_default));
			}

			// Refreshed on every regular sync pass.
			packageName = context.getPackageName();

			// the sync window is relative to the start of the current day (UTC)
			Time today = new Time("UTC");
			// Zeroing hour, minute and second gives the start of the current UTC day, which
			// anchors both ends of the window.
			today.setToNow();
			today.hour = 0;
			today.minute = 0;
			today.second = 0;

			Time syncStart = new Time("UTC");
			// Example: a past range of 2,592,000,000 ms (30 days) puts syncStart 30 days before
			// today's UTC midnight.
			syncStart.set(today.toMillis(false) - sync_range_past);

			Time syncEnd = new Time("UTC");
			// Example: a future range of 31,536,000,000 ms (365 days) puts syncEnd one year after
			// today's UTC midnight.
			syncEnd.set(sync_range_future + today.toMillis(false));

			// Null bounds mean no time limit: CalDavClient and EventsSource both receive null for
			// start and end.
			if (syncWholeCalendar)
			{
				Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "syncing entire calendar");
				syncEnd = null;
				syncStart = null;
			}

			// Used only in log output below.
			String user = accountManager.getUserData(account, "USER");
			// One-way sync: it forces isDirty to false and also feeds needSendChanges.
			boolean readOnly = Boolean.parseBoolean(accountManager.getUserData(account, "RO"));
			// Only has an effect together with readOnly, through needReadRemoteChanges.
			boolean serverReadOnly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO"));

			String conflictPolicy = accountManager.getUserData(account, "CONFLICTPOLICY");

			// check if we have to pin a certificate
			X509Certificate pinnedCert = null;
			// A certificate in "CERT" is imported into the trust store once, and then the key is
			// cleared. pinnedCert is reset to null so that later code neither pins it nor turns
			// off hostname checks.
			String pinnedCertString = accountManager.getUserData(account, "CERT");

			if (pinnedCertString != null)
			{

				try
				{
					// Any exception below is dropped. If decoding succeeded but saving failed,
					// pinnedCert keeps the certificate, so every client pins it and skips hostname
					// checks, and CERT remains for the next run.
					pinnedCert = CertificateUtils.decodeCertificate(pinnedCertString);

					// store the certificate in the trust store
					TrustStore trustStore = new TrustStore(getContext());

					trustStore.addCertificate(pinnedCert);
					trustStore.save();

					// don't pin any certificates from here on
					accountManager.setUserData(account, "CERT", null);

					// pinnedcert = null, so that we don't save it a second time
					pinnedCert = null;

				}
				catch (Exception e)
				{
				}

			}

			// Divides the batch size. An absent extra reads as 0 and becomes 1. Large values are
			// capped so that each set keeps at least two entries. Example: with syncSetSize 200, a
			// value of 150 gives 300 > 200, so the factor becomes 100, which gives a visit size of
			// 2 and a limit of 1.
			int reduceSyncSet = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");

			if (reduceSyncSet == 0)
			{
				reduceSyncSet = 1;
			}
			// limit the reduction factor to half the sync set size
			else if (reduceSyncSet * 2 > syncSetSize)
			{
				reduceSyncSet = syncSetSize / 2;
			}

			if (reduceSyncSet > 1)
			{
				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "reducing sync set by factor " + reduceSyncSet);
			}

			// ANDed with each calendar's syncResult, so one failed calendar makes the whole sync
			// report false.
			boolean calendarSyncResult = true;

			// check attendees table layout
			CalendarSyncClient sc = new CalendarSyncClient(context, account);
			// The check runs only while attendee sync is on. On failure, the available columns are
			// reported and attendee sync is turned off.
			try
			{
				if (syncAttendees)
				{
					sc.checkAttendeeColumns();
				}
			}
			catch (Exception ex)
			{
				String availableColumns = sc.dumpAttendeeColumns();

				Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "broken attendees table detected, disabling attendee sync");
				new BugReport(context)
					.setMessage("Broken Attendees table detected\nAvailable colums: " + availableColumns)
					.setTag("brokenattendees")
					.post();

				syncAttendees = false;
			}

			// check calendars table layout
			sc.checkCalendarsTable();

			// The custom-app columns exist only from API 16 on, so older devices keep
			// syncAttachments false from its initialiser.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				if (!sc.checkCustomAppColumns())
				{
					Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "customAppPackge and/or customAppUri column missing - disabling attachment sync");
					syncAttachments = false;
				}
			}

			// When true, the sync-collection path is bypassed, and a full listing without
			// server-side time filtering is used.
			boolean compatSyncMethod = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

			// The first calendar that passes isCalDavServer stores the auth scheme and OPTIONS
			// result. Later calendars reuse those options and skip the server check. A calendar
			// that fails the check leaves this null, so the next calendar checks again.
			String cachedAuth = null;

			// ORed with needsResync from each sync-collection run; if set, the method returns
			// false.
			boolean hadLocalChanges = false;

			// Set as the listener of every client in the loop and closed after the loop.
			AccountResourceStore resourceStore = new AccountResourceStore(context, "ignored_", authority, account);

			// Overwritten by each calendar that exposes a push topic, so the last such calendar
			// decides the final push subscription.
			Map<String, String> pushParameters = null;

			OptionsRequest cachedOptionsRequest = null;

			// A single trust store instance is shared by all clients in this run.
			KeyStore keyStore = new TrustStore(context).keyStore;

			URI pushReflector = null;

			/*
			 * (re)set HTTP client properties
			 */

			// loop over all local calendars
			for (CalendarInfo localCalendar : sc.readCalendars())
			{
				// Declared outside the try block so that the finally block can close it even after
				// a continue or an exception.
				CalDavClient davClient = null;

				try
				{
					if (!localCalendar.enabled)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "skipping " + localCalendar.url);
						continue;
					}

					// The non-short-circuit & still queries the provider when readOnly is set, but
					// one-way accounts are never treated as dirty.
					boolean isDirty = sc.hasEventsOrDeleted(localCalendar.id) & !readOnly;

					// An upload-triggered sync leaves clean calendars alone unless a long-term or
					// pending-operations sync was requested.
					if (upload && !isDirty && !longTermSync && !syncPendingOperations)
					{
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "not performing upload sync for clean calendar " + localCalendar.displayName);
						continue;
					}

					// check if pending operations need to be synced
					if (syncPendingOperations && (localCalendar.pendingOperations == null || localCalendar.pendingOperations.size() == 0))
					{
						Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter",
							"no pending opertaions to sync on " + localCalendar.displayName + ", skipping");
						continue;
					}

					String calendarUrl = localCalendar.url;
					// A null token becomes "", which never matches a non-empty CTag or sync token,
					// so the calendar is synced fully.
					String syncToken = localCalendar.syncToken == null ? "" : localCalendar.syncToken;

					// replace %25 with % in yahoo calendar urls
					if (calendarUrl.startsWith("https://caldav.calendar.yahoo.com"))
					{
						calendarUrl = calendarUrl.replaceAll("%25", "%");
					}

					Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + syncToken);

					Logger
						.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "Syncing calendar '" + localCalendar.displayName + "' with id " + localCalendar.id + " at " + calendarUrl + " for "
							+ user);

					final boolean isWebCal;

					if (calendarUrl.startsWith("webcal"))
					{
						// it's a webcal calendar
						isWebCal = true;
						davClient = new WebCalClient(context, "http" + calendarUrl.substring(6));
					}
					else if (calendarUrl.startsWith("caldav"))
					{
						// it's a caldav calendar
						isWebCal = false;
						davClient = new CalDavClient("http" + calendarUrl.substring(6), syncStart, syncEnd);
					}
					else
					{
						// it's a normal caldav calendar
						isWebCal = false;
						// URLs without either prefix are used unchanged.
						davClient = new CalDavClient(calendarUrl, syncStart, syncEnd);
					}

					// Hostname checks are off when the account asks for it, or when a certificate
					// is still pinned because the import above failed.
					boolean ignoreHostMismatch = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) || pinnedCert != null;

					if (ignoreHostMismatch)
					{
						davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
					}

					String url_push = pushClient.getRegistrationId(account);

					davClient.setTrustStore(keyStore);
					davClient.setParanoidTls(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
					davClient.setDavPushEnabled(isPush);

					if (isWebCal)
					{

						// webcal clients only authenticate if the account base URL is webcal
						if (url != null && url.startsWith("webcal"))
						{
							authenticate(davClient, account, authToken, preemptiveAuth);
						}

					}
					else
					{
						authenticate(davClient, account, authToken, preemptiveAuth);
					}

					// Each client reports to the same resource store.
					davClient.setListener(resourceStore);

					try {
						// A missing or non-numeric "socket_timeout" throws and is ignored, so the
						// client's default timeout stays in place.
						int socketTimeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
						davClient.setSocketTimeout(socketTimeout);
					} catch (Exception e) {

					}

					// A non-empty "fake_user_agent" overrides the user_agent string resource.
					if (!TextUtils.isEmpty(customAgent))
					{
						davClient.setUserAgent(customAgent, null);
					}
					else
					{
						davClient.setUserAgent(context.getString(StringResources.user_agent), null);
					}

					if (readOnly)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "one-way-sync enabled - syncing read only");
					}

					if (pinnedCert != null)
					{
						// now set the certificate to be pinned
						davClient.setTrustedCertificate(pinnedCert);
					}

					// Only the first reachable calendar pays for the server capability check. A
					// calendar that fails it is skipped.
					if (cachedAuth == null)
					{
						if (!davClient.isCalDavServer())
						{
							Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "url check failed");
							continue;
						}
						// remember the authentication scheme and the options for the other calendars
						cachedAuth = davClient.getAuthScheme();
						cachedOptionsRequest = davClient.getDavOptions();
					}
					else
					{
						davClient.setDavOptions(cachedOptionsRequest);
					}

					// Once the server has offered Basic auth, credentials are sent with the first
					// request for every later calendar.
					if ("BASIC".equalsIgnoreCase(cachedAuth))
					{
						davClient.setPreemptiveAuth(true);
					}

					AbstractCalendarResource resource;
					boolean writeDenied;

					// writeDenied is true unless the resource is a PrivilegeChecker granting all,
					// write, write-content or write-acl.
					try
					{
						// check the resource
						resource = davClient.fetchCalendarResource();

						// write privilege not found
						writeDenied = !(resource instanceof PrivilegeChecker
							&& (((PrivilegeChecker) resource).supportsPrivilege(Privilege.all) || ((PrivilegeChecker) resource).supportsPrivilege(
							Privilege.write) || ((PrivilegeChecker) resource).supportsPrivilege(Privilege.write_content) || ((PrivilegeChecker) resource)
							.supportsPrivilege(Privilege.write_acl)));

						// On the first calendar with no scheme yet, a second fetch with preemptive
						// Basic auth is tried, but only for password tokens that still lack write
						// access. The scheme is then re-read after the possible retry.
						if (cachedAuth == null)
						{
							cachedAuth = davClient.getAuthScheme();

							if (cachedAuth == null && writeDenied)
							{
								// no authentication methods are provided, so try again with preemptive basic
								if (authToken instanceof Password)
								{
									Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "still not authenticated, enabling preemptive authentication");
									// try again with preemptive basic auth
									davClient.setPreemptiveAuth(true);
									resource = davClient.fetchCalendarResource();

									// check write permission again
									writeDenied = !(resource instanceof PrivilegeChecker
										&& (((PrivilegeChecker) resource).supportsPrivilege(Privilege.all) || ((PrivilegeChecker) resource).supportsPrivilege(
										Privilege.write) || ((PrivilegeChecker) resource).supportsPrivilege(
										Privilege.write_content) || ((PrivilegeChecker) resource).supportsPrivilege(Privilege.write_acl)));

								}
							}

							cachedAuth = davClient.getAuthScheme();

						}
					}
					catch (HttpStatusException e)
					{
						// Only this calendar is skipped. A status error raised later in the loop
						// body goes to the outer handlers instead.
						Logger.debug("org.dmfs.caldav.syncadapter.SyncAdapter", "could not get calendar info", e);
						continue;
					}

					// The non-short-circuit | always calls isReadOnlyForced.
					boolean collectionReadOnly = writeDenied | isReadOnlyForced();

					// Pending display name or colour changes are sent as a PROPPATCH, except for
					// webcal calendars. The local markers are cleared only when the request
					// succeeds; on failure they stay for the next sync. Either way the batch is
					// flushed.
					if (!localCalendar.url.startsWith("webcal") && (localCalendar.pendingOperations != null
						&& localCalendar.pendingOperations.size() > 0))
					{
						try
						{
							// there are pending operations
							davClient.proppatch(toPropertyUpdate(localCalendar.pendingOperations));
							sc.clearCalSync10(localCalendar.id);
						}
						catch (Exception e)
						{
							Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "can't update calendar ", e);
						}

						sc.flushBatches();
					}

					// A pending-operations sync ends here for each calendar and never touches
					// events.
					if (syncPendingOperations)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "not continuing after syncing pending operations");
						continue;
					}

					// Collections that support neither VEVENT nor only VTIMEZONE carry no events
					// for this provider.
					if (!resource.supportsComponentType(ComponentType.VEVENT) && !resource.supportsOnlyComponentType(ComponentType.VTIMEZONE))
					{
						Logger.error("org.dmfs.caldav.syncadapter.SyncAdapter", "calendar does not support VEVENT component");
						continue;
					}

					// set up push, if necessary
					String resourcePushTopic = resource.getPushTopic();

					// Subscribes this calendar's push topic, keyed by its local id. It keeps the
					// parameters and gateway for the subscription made after the loop.
					if (resourcePushTopic != null && resource instanceof CalDavCalendarResource)
					{
						pushClient.subscribe(resourcePushTopic, Long.toString(localCalendar.id));
						pushParameters = ((CalDavCalendarResource) resource).getPushParameters();
						pushReflector = ((CalDavCalendarResource) resource).getPushGateway();
					}

					EventsSource eventSource = null;

					// The sync-collection path applies when the server returned a sync-token
					// property and the compat method is off. In that case the new token comes from
					// the client afterwards.
					boolean updateSyncToken = false;
					// Use sync-collection if not disabled explicitly
					if (resource.getResponse() != null && resource.getResponse().get(SyncProperties.SYNC_TOKEN) != null && !compatSyncMethod)
					{
						// we can update it later
						updateSyncToken = true;

						// Decision order: skip if the token is unchanged and the collection is
						// read-only; skip if unchanged and there are no local changes. If
						// unchanged with local changes, reset the client and upload only;
						// otherwise request changes since the stored token.
						String ctag = getCTag(resource);
						// resynchronize
						if (!TextUtils.isEmpty(ctag) && ctag.equals(syncToken) && (readOnly || collectionReadOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, sync-token did not change & collection is read only");
							continue;
						}
						else if (!TextUtils.isEmpty(ctag) && ctag.equals(syncToken) && !isDirty)
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & sync-token did not change");
							continue;
						}
						else
						{
							// local calendar has changes - do sync-stuff
							if (!TextUtils.isEmpty(ctag) && ctag.equals(syncToken))
							{
								Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection for upload");

								// Clears remote change tracking, so the visitor only pushes local
								// changes.
								davClient.resetChanges();
								eventSource = new EventsSource(sc, localCalendar.id, null, null);
							}
							else
							{
								Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "synctoken: " + syncToken);
								eventSource = new EventsSource(sc, localCalendar.id, null, null);

								// request sync-collection
								davClient.sync(syncToken, false, false);

								// check for sync-token change
								String newSyncToken = davClient.getSyncToken();
								// The server may report the same token after the request, and with
								// no local changes there is nothing to visit.
								if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(syncToken) && !isDirty)
								{
									Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & sync-token did not change");
									continue;
								}
								else
								{
									hadLocalChanges = hadLocalChanges | davClient.needsResync();
								}
							}

						}
					}
					else
					{
						// In the CTag path, a CTag of two characters or fewer is never treated as
						// unchanged. For example, "ab" always leads to a full sync.
						String ctag = getCTag(resource);

						if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && (readOnly || collectionReadOnly))
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, ctag did not change & collection is read only");
							continue;
						}
						else if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && !isDirty && !longTermSync)
						{
							Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "nothing to sync, collection not dirty & ctag did not change");
							continue;
						}
						else
						{
							// local calendar has changes - do sync-stuff
							if (!TextUtils.isEmpty(ctag) && ctag.length() > 2 && ctag.equals(syncToken) && upload && !longTermSync)
							{
								Logger.info("org.dmfs.caldav.syncadapter.SyncAdapter", "no changes on remote collection, faking sync-collection");

								davClient.resetChanges();
								eventSource = new EventsSource(sc, localCalendar.id, null, null);
							}
							else
							{
								// A full listing without a token. The server-side time range
								// applies only when neither compat nor webcal is set and the
								// client ends up using a calendar query.
								davClient.sync(null, false, compatSyncMethod || isWebCal);

								// use sync range if davClient supports server side filtering
								if (!compatSyncMethod && !isWebCal && davClient.isCalendarQuery())
								{
									eventSource = new EventsSource(sc, localCalendar.id, syncStart, syncEnd);
								}
								else
								{
									eventSource = new EventsSource(sc, localCalendar.id, null, null);
								}
							}
						}
					}

					// go sync

					DavResourceSource remoteSource = new DavResourceSource(davClient);

					// True when the account is one-way or the collection denies writes.
					boolean needSendChanges = readOnly || collectionReadOnly;
					// True only for a one-way account whose server is also marked read-only.
					boolean needReadRemoteChanges = readOnly && serverReadOnly;

					SyncVisitor synchronizer = new SyncVisitor(remoteSource, eventSource, needSendChanges, needReadRemoteChanges,
						new ResourceDescriptor(resource).setLabel(account.name));

					// Integer division, left to right. Example: 200 / 1 / 2 gives a limit of 100
					// and a visit size of 200; with a factor of 4, 200 / 4 / 2 gives 25 and the
					// visit size is 50.
					synchronizer.setLimit(syncSetSize / reduceSyncSet / 2);

					boolean syncResult = synchronizer.visit(new IndexVisitable(1), syncSetSize / reduceSyncSet);

					// An account removed during the visit ends the whole sync with true, before
					// commit, so no further calendars are processed.
					if (!accountExists(account))
					{
						Logger.warn("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during sync, not committing changes");
						return true;
					}

					synchronizer.commit();

					// Dummy ETags make the framework schedule another sync through requestResync.
					if (davClient.hasDummyEtag())
					{
						requestResync();
					}

					calendarSyncResult &= syncResult;

					// In the sync-collection path the token comes from the client; otherwise it is
					// the resource's CTag.
					String newCTag = updateSyncToken ? davClient.getSyncToken() : getCTag(resource);

					// don't set new token if sync failed
					if (!TextUtils.isEmpty(newCTag) && !newCTag.equals(localCalendar.syncToken) && syncResult)
					{
						// no failures - store new ctag
						sc.setSyncToken(localCalendar.id, newCTag);

						sc.flushBatches();
					}

					String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
					// Colour and name are copied from the server only after a successful sync, and
					// only when "sync_color_and_name" is absent or true.
					if (syncResult && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName)))
					{
						if (!(resource instanceof WebCalResource))
						{
							Integer resourceColor = resource.getColor();

							String resourceDisplayName = resource.getDisplayName();

							if (resourceColor != null && resourceColor != localCalendar.color)
							{
								// color has changed => update
								sc.setCalendarColor(localCalendar.id, resourceColor);
							}

							if (resourceDisplayName != null && (!resourceDisplayName.equals(localCalendar.displayName)))
							{
								// display name has changed => update
								sc.setCalendarDisplayName(localCalendar.id, resourceDisplayName);
							}
						}

					}

					// A collection the user cannot write to is marked not visible.
					sc.setCalendarVisible(localCalendar.id, !collectionReadOnly);

					// The server response is stored only when its string form differs from the
					// stored properties; a null stored value compares as "null".
					if (resource.getResponse() != null && !resource.getResponse().toString().equals(String.valueOf(localCalendar.properties)))
					{
						sc.setCalendarSyncData2(localCalendar.id, resource.getResponse());
					}

					sc.flushBatches();

				}
				catch (NotFoundException e)
				{
					// collection does not exist
					Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
					// A missing collection has its synced events cleared locally.
					sc.clearSyncEvents(localCalendar.id);
					sc.flushBatches();
				}
				catch (HttpStatusException e)
				{

					// 403 and 410 are handled like a missing collection. Any other status is
					// rethrown, which aborts the whole sync, except for webcal calendars, where it
					// is ignored.
					if (e.status == 403)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
						sc.clearSyncEvents(localCalendar.id);
						sc.flushBatches();
					}
					else if (e.status == 410)
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", e.getMessage());
						sc.clearSyncEvents(localCalendar.id);
						sc.flushBatches();
					}
					else if (!localCalendar.url.startsWith("webcal"))
					{
						throw e;
					}
				}
				finally
				{
					// Runs on every exit path of the loop body, including continue.
					if (davClient != null)
					{
						davClient.close();
					}
				}

				// Reached only when the body finishes or a handled exception was caught; a
				// continue skips it.
				sc.clear();
			}

			// Not reached when the sync returns early because the account was removed, or when an
			// exception ends the loop.
			resourceStore.close();


			if (!accountExists(account))
			{
				Logger.warn("org.dmfs.caldav.syncadapter.SyncAdapter", "account has been removed during commit");
				return true;
			}

			// The last pushParameters and gateway found in the loop are used. The hostname check
			// follows the same rule as for each calendar client.
			if (pushReflector != null && isPush)
			{
				pushClient.subscribeWithTrust(pushParameters, pushReflector, keyStore,
					Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")) || pinnedCert != null ? new AllowAllHostnameVerifier()
						: null, authToken);
			}

			// Written at the end of every regular pass that runs to completion.
			accountManager.setUserData(account, "FULLSYNC", "false");

			// A sync-collection run that asked for a resync makes the result false, even when
			// every calendar succeeded.
			return calendarSyncResult && !hadLocalChanges;
		}
		finally
		{
			pushClient.unbind();
		}
	}


	/**
	 * Brings the local calendar list in line with the collections the server lists under the
	 * account's HOST path.
	 */
	private void updateCalendars(Account account, AuthToken authToken, String customAgent, boolean preemptiveAuth) throws IOException, KeyStoreException,
		NoSuchAlgorithmException, CertificateException, DavException
	{
		// A webcal HOST makes the method do nothing, and it writes no timestamp, so the daily
		// refresh is attempted again on the next run.
		String baseaddress = accountManager.getUserData(account, "HOST");

		if (!baseaddress.startsWith("webcal"))
		{
			// This client has no time range. Unlike the per-calendar clients, it ignores any
			// pinned certificate and does not disable push.
			CalDavClient davClient = new CalDavClient(getContext(), baseaddress);

			try {
				int socketTimeout = Integer.parseInt(accountManager.getUserData(account, "socket_timeout"));
				davClient.setSocketTimeout(socketTimeout);
			} catch (Exception e) {

			}

			if (!TextUtils.isEmpty(customAgent))
			{
				davClient.setUserAgent(customAgent, null);
			}
			else
			{
				davClient.setUserAgent(context.getString(StringResources.user_agent), null);
			}

			boolean ignoreHostmismatch = Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification"));

			if (ignoreHostmismatch)
			{
				davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			KeyStore keyStore = new TrustStore(context).keyStore;

			davClient.setTrustStore(keyStore);

			authenticate(davClient, account, authToken, preemptiveAuth);

			try
			{
				URI baseaddressUri = URI.create(baseaddress);
				baseaddress = baseaddressUri.getRawPath();

				List<AbstractCalendarResource> calendars = davClient.listCalendars(baseaddress);

				CalendarSyncClient sc = new CalendarSyncClient(context, account);

				CalendarInfo[] calendarlist = sc.readCalendars();

				// map the URLs of the existing local calendars to their info
				Map<String, CalendarInfo> currentCals = new HashMap<String, CalendarInfo>();
				// Keyed by the stored URL. Entries are removed as server collections match them,
				// so what remains at the end is the set of calendars to delete.
				for (CalendarInfo calendarInfo : calendarlist)
				{
					currentCals.put(calendarInfo.url, calendarInfo);
				}

				// choose a random color from the palette - in case we need it
				int colorIndex = (int) (Math.random() * AuthenticatorActivity.COLORS.length);

				for (AbstractCalendarResource calendar : calendars)
				{
					String calendarUrl = calendar.getUri().toString();

					// check if it is a webcal calendar
					if (calendar instanceof CalDavCalendarResource)
					{
						// it's a caldav calendar, mark it as such
						calendarUrl = "caldav" + calendarUrl.substring(4);
					}
					else if (calendar instanceof WebCalResource)
					{
						// it's a webcal calendar, mark it as webcal
						calendarUrl = "webcal" + calendarUrl.substring(4);
					}

					// A calendar is new when neither its prefixed nor its raw URL is known and it
					// can hold events. A known or unsupported collection falls into the else
					// branch.
					if (!currentCals.containsKey(calendarUrl)
						&& !currentCals.containsKey(calendar.getUri().toString())
						&& (calendar.supportsComponentType(ComponentType.VEVENT) || calendar.supportsOnlyComponentType(ComponentType.VTIMEZONE)))
					{
						Logger.verbose("org.dmfs.caldav.syncadapter.SyncAdapter", "adding calendar " + calendarUrl);
						// new calendar - create
						// use the calendar color if present, otherwise take the next one from the palette
						int currentColor;
						// Colours without a server value cycle through the palette from a random
						// start. With 8 colours and a start of 6, the sequence is 6, 7, 0, 1 and
						// so on.
						if (calendar.getColor() != null)
						{
							currentColor = calendar.getColor();
						}
						else
						{
							currentColor = AuthenticatorActivity.COLORS[colorIndex];
							colorIndex++;
							colorIndex = colorIndex % AuthenticatorActivity.COLORS.length;
						}
						// The new calendar is added as enabled, so the next regular sync picks it
						// up.
						sc.addCalendar(calendar.getDisplayName(), calendarUrl, currentColor, true);

					}
					else
					{
						// calendar exists, check if it has been deleted
						CalendarInfo localCalendar = currentCals.remove(calendarUrl);

						// A local calendar stored under the raw URL is also matched, and removed
						// from the map so it is not deleted.
						if (localCalendar == null)
						{
							localCalendar = currentCals.remove(calendar.getUri().toString());
						}

						// check if the account should sync color & displayname
						String syncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
						// A match is only refreshed when "sync_color_and_name" is absent or true;
						// webcal resources keep their local colour and name.
						if (localCalendar != null && (syncColorAndName == null || Boolean.parseBoolean(syncColorAndName)))
						{
							if (!(calendar instanceof WebCalResource))
							{
								// existing calendars might have changed their color or display name
								Integer resourceColor = calendar.getColor();

								String resourceDisplayName = calendar.getDisplayName();

								if (resourceColor != null && localCalendar.color != resourceColor)
								{
									// color has changed => update
									sc.setCalendarColor(localCalendar.id, resourceColor);
								}

								if (resourceDisplayName != null && (!resourceDisplayName.equals(localCalendar.displayName)))
								{
									// display name has changed => update
									sc.setCalendarDisplayName(localCalendar.id, resourceDisplayName);
								}
							}
						}
					}
				}

				// remove local calendars that no longer exist on the server
				for (CalendarInfo localCal : calendarlist)
				{
					// Anything still in the map was not listed by the server and is deleted.
					if (currentCals.containsKey(localCal.url))
					{
						sc.deleteCalendar(localCal.id);
					}
				}

				// The timestamp is written only after the changes are flushed, so an exception
				// above leaves the daily refresh due.
				sc.flushBatches();
				accountManager.setUserData(account, "last_calendar_collection_sync", Long.toString(System.currentTimeMillis()));
			}
			finally
			{
				// Closes the client even when listing or local updates fail.
				davClient.close();
			}

		}
	}



	/**
	 * Lets the client authenticate with the account's credentials.
	 */
	private void authenticate(CalDavClient client, Account account, AuthToken authToken, boolean preemptive)
	{
		// The "authtoken_type" user data selects the authenticator. It turns the token into a
		// session and then into the HTTP authenticator the client uses.
		client.setAuthenticator(AuthenticatorFactory.getInstance(context, accountManager.getUserData(account, "authtoken_type")).sessionFromToken(authToken)
			.getHttpAuthenticator(context));
		// Overrides any earlier preemptive setting on the client.
		client.setPreemptiveAuth(preemptive);
	}


	/**
	 * The sync token or CTag of a collection, <code>null</code> if it has none.
	 */
	static String getCTag(AbstractCalendarResource resource)
	{
		// Webcal resources have no CTag. For them this returns null, which never counts as
		// unchanged.
		return resource instanceof CalDavCalendarResource ? ((CalDavCalendarResource) resource).getCTag() : null;
	}


	/**
	 * The changes of a calendar's display name and colour that wait to be sent to the server.
	 */
	static PropertyUpdate toPropertyUpdate(PendingOperations pending)
	{
		// Only the display name and colour are read from the pending operations; null values are
		// left out.
		final Map<DataKey, Object> updates = new HashMap<DataKey, Object>();
		for (DataKey key : new DataKey[] { WebDavProperties.DISPLAYNAME, ColorProperties.COLOR })
		{
			Object value = pending.getOperation(key);
			// A colour read back as a String is stored under COLOR_STRING, while other colour
			// values stay under COLOR.
			if (value != null)
			{
				// a colour read back from the provider is the element's text
				updates.put(value instanceof String && key == ColorProperties.COLOR ? ColorProperties.COLOR_STRING : key, value);
			}
		}
		// No removals are ever sent. getUpdates returns the same map that was filled above.
		return new PropertyUpdate()
		{
			@Override
			public Collection<DataKey> getRemovals()
			{
				return Collections.emptyList();
			}


			@Override
			public Map<DataKey, Object> getUpdates()
			{
				return updates;
			}
		};
	}
}
