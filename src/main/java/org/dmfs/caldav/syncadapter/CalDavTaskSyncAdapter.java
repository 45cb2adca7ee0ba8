/*
 * Synchronizes tasks between CalDAV or webcal collections and the local task provider for one
 * Android account, driven by account user-data settings and sync extras. onPerformSync first
 * decides whether to only refresh the set of task lists (through syncTaskLists), then walks every
 * local task list, builds an authenticated client per list and hands remote and local entries to a
 * SyncVisitor. Both paths share a ProviderTaskStore whose changes are applied with flushBatches,
 * and the account's trust store. onPerformSync loads a PushClient at its start and unbinds it in
 * its finally block, subscribing to a push gateway after the loop when push is enabled.
 */
package org.dmfs.caldav.syncadapter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.dmfs.calendarsync.ResourceDescriptor;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.Password;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.davpush.properties.PushClient;
import org.dmfs.android.syncutils.AccountResourceStore;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.lib.StringResources;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.TrustStore;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.exceptions.NotFoundException;
import org.dmfs.dav.exceptions.HttpStatusException;
import org.dmfs.dav.reports.Reports;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CalDavCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.dav.resources.PrivilegeChecker;
import org.dmfs.dav.resources.Privilege;
import org.dmfs.davsync.DavResourceSource;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.icalendar.ICalendarConfig;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.BaseSyncAdapter;
import org.dmfs.tasks.ProviderTaskStore;
import org.dmfs.tasks.TaskList;
import org.dmfs.tasks.TaskEntitySource;
import org.dmfs.visit.IndexVisitable;
import org.dmfs.visit.SyncVisitor;
import org.dmfs.webcal.WebCalClient;
import org.dmfs.webcal.WebCalResource;

/**
 * Sync adapter to synchronize CalDAV Tasks with {@link ProviderTaskStore}.
 */
public final class CalDavTaskSyncAdapter extends BaseSyncAdapter {

	/**
	 * The base size of the sync set, it's reduced by the REDUCESYNCSET extra.
	 */
	private final static int MAX_SYNC_SET_SIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 200 : 120;

	/**
	 * The logging tag
	 */
	private final static String TAG = "org.dmfs.caldav.syncadapter.TaskSyncAdapter";


	/**
	 * The second constructor argument is passed unchanged to BaseSyncAdapter.
	 */
	public CalDavTaskSyncAdapter(Context pContext)
	{
		super(pContext, false);
	}


	/**
	 * Sync task lists only.
	 */
	private void syncTaskLists(Account account, String authAuthority, AuthToken credentials, String fake_user_agent, boolean preemptive_auth)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, DavException
	{
		// The account's HOST value is the collection-discovery endpoint; its scheme decides
		// whether list discovery happens at all.
		String endpoint = accountManager.getUserData(account, "HOST");
		if (!endpoint.startsWith("webcal")) // don't sync task list for webcal entries
		{
			CalDavClient davClient = new CalDavClient(getContext(), endpoint);

			// set timeout, if enabled
			try
			{
				// A missing or non-numeric socket_timeout makes parseInt throw, which the catch
				// below swallows so the client keeps its default timeout.
				davClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
			}
			catch (Exception e)
			{
				// no valid timeout configured, keep the default
			}

			// set user agent
			if (!TextUtils.isEmpty(fake_user_agent))
			{
				davClient.setUserAgent(fake_user_agent, null);
			}
			else
			{
				davClient.setUserAgent(context.getString(StringResources.user_agent), null);
			}

			if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
			{
				// disable hostname verification if requested
				davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
			}

			// Set the default stores
			davClient.setTrustStore(new TrustStore(context).keyStore);
			// Must run after the client is configured and before listCalendars, which needs the
			// account's credentials.
			authenticate(davClient, account, credentials, preemptive_auth);

			try
			{
				// get all calendars from given URL
				List<AbstractCalendarResource> remoteList = davClient.listCalendars(URI.create(endpoint).getRawPath());

				// get all existing task lists
				ProviderTaskStore provider = new ProviderTaskStore(context, account.name, account.type, authAuthority);
				// Local lists are indexed by stored URL; entries left in the map after the remote
				// loop have no remote counterpart and are deleted below.
				TaskList[] existingLists = provider.getLists();

				Map<String, TaskList> listMap = new HashMap<String, TaskList>();
				for (TaskList taskList : existingLists)
				{
					// Duplicate URLs keep only the last list, so at most one local list per URL is
					// ever updated or kept.
					listMap.put(taskList.url, taskList);
				}

				// select a random color from the list of defaults
				int colorIdx = (int) (Math.random() * AuthenticatorActivity.COLORS.length);

				// iterate over all remote collections
				for (AbstractCalendarResource list : remoteList)
				{
					// The raw URI and a scheme-rewritten form are both checked against local URLs,
					// so lists stored either way are matched.
					String remoteUrl = list.getUri().toString();

					// mark CalDAV collections with the caldav scheme, webcal collections with the webcal scheme
					if (list instanceof CalDavCalendarResource)
					{
						remoteUrl = "caldav" + remoteUrl.substring(4);
					}
					else if (list instanceof WebCalResource)
					{
						remoteUrl = "webcal" + remoteUrl.substring(4);
					}

					// add new TaskLists, if supported
					if (!listMap.containsKey(remoteUrl) && !listMap.containsKey(list.getUri().toString())
						&& (list.supportsComponentType(ComponentType.VTODO) || list.supportsOnlyComponentType(ComponentType.VTIMEZONE)))
					{
						// A collection counts as a task list if it supports VTODO or declares only
						// VTIMEZONE; collections that fail this and aren't local fall to the else
						// branch and change nothing.
						Logger.verbose(TAG, "adding task list " + remoteUrl);
						int color;
						if (list.getColor() != null)
						{
							color = list.getColor();
						}
						else
						{
							// Lists without a server color take consecutive default colors
							// starting at a random index; with n colors, index n-1 is used and
							// then wraps to 0.
							color = AuthenticatorActivity.COLORS[colorIdx];
							colorIdx++;
							colorIdx %= AuthenticatorActivity.COLORS.length;
						}
						provider.insertList(list.getDisplayName(), remoteUrl, color, true);
					}
					else
					{
						// Removing the match from the map marks the local list as still present,
						// so the deletion loop below leaves it alone.
						TaskList localList = listMap.remove(remoteUrl);
						if (localList == null)
						{
							localList = listMap.remove(list.getUri().toString());
						}

						if (localList != null)
						{
							// skip the update if color and name sync is disabled or the metadata of a webcal collection is locked
							String wouldLikeSyncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
							// An unset sync_color_and_name counts as enabled; only an explicit
							// false skips, as does a webcal collection with locked metadata.
							if ((wouldLikeSyncColorAndName != null && !Boolean.parseBoolean(wouldLikeSyncColorAndName))
								|| (list instanceof WebCalResource && ((WebCalResource) list).isMetadataLocked()))
							{
								continue;
							}

							// update list name and color
							Integer remoteColor = list.getColor();
							String remoteName = list.getDisplayName();
							// localList.color is compared with the Integer remoteColor, which
							// unboxes it, so the check is numeric.
							if (remoteColor != null && localList.color != remoteColor)
							{
								provider.setListColor(localList.id, remoteColor);
							}
							if (remoteName != null && !remoteName.equals(localList.name))
							{
								provider.renameList(localList.id, remoteName);
							}
						}
					}
				}

				// delete calendars which are not on the server anymore
				for (TaskList list : existingLists)
				{
					// Only lists not removed during the remote loop remain in the map, i.e. those
					// the server no longer reports.
					if (listMap.containsKey(list.url))
					{
						provider.deleteList(list.id);
					}
				}
				// Inserts, updates and deletes are flushed before the timestamp is written, so a
				// failing flush leaves the timestamp unchanged and the list sync is retried.
				provider.flushBatches();

				// mark calendar list as synced
				accountManager.setUserData(account, "last_tasks_collection_sync", Long.toString(System.currentTimeMillis()));
			}
			finally
			{
				// The client is closed whether discovery succeeded or threw.
				davClient.close();
			}
		}
	}


	/**
	 * Returns true without syncing in several early cases; otherwise returns false if any list
	 * failed or a server reported more changes than one run fetched.
	 */
	@Override
	public boolean onPerformSync(Account account, Bundle extras, String authority, AuthToken credentials) throws Exception
	{

		// dump requested extras
		for (String key : extras.keySet())
		{
			Logger.verbose(TAG, key + ": " + extras.get(key));
		}

		// With no accounts of this app present nothing is synced and success is reported.
		if (AuthenticatorActivity.getAccounts(context).size() == 0)
		{
			// no account present, don't sync
			return true;
		}

		// don't sync if the authority is not syncable
		if (ContentResolver.getIsSyncable(account, authority) == 0)
		{
			return true;
		}

		// Push is on when set to "true", or when unset and the string resource default parses to
		// true; an explicit "false" disables it.
		String enable_push_setting = accountManager.getUserData(account, "enable_push");
		boolean enable_push = Boolean.parseBoolean(enable_push_setting)
			|| (enable_push_setting == null && Boolean.parseBoolean(context.getString(StringResources.enable_push_default)));

		PushClient pushClient = new PushClient(context, account, authority);
		try
		{
			// Loaded before any subscribe call in the list loop; the matching unbind is in the
			// finally block at the end.
			pushClient.load();

			final X509Certificate certificate;
			// A base64 certificate stored in the account is decoded once and later set as trusted
			// on every list client.
			String certificate_base64 = accountManager.getUserData(account, "CERT");
			if (certificate_base64 != null)
			{
				certificate = CertificateUtils.decodeCertificate(certificate_base64);
			}
			else
			{
				certificate = null;
			}

			String fake_user_agent = accountManager.getUserData(account, "fake_user_agent");

			// read some preferences from account
			boolean preemptive_auth = Boolean.parseBoolean(accountManager.getUserData(account, "PREEMPTIVEAUTH"));
			boolean return_code = true;
			final String DAV_USER = accountManager.getUserData(account, "USER");

			String sync_endpoint = accountManager.getUserData(account, "URL");

			// With this extra set, only lists carrying pending property changes are handled, and
			// processing stops after their PROPPATCH.
			boolean pending_operations_only = extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", false);

			/*
			 * Initial sync after the account has been set up: sync the task lists only and enable automatic sync, unless this is a webcal account.
			 */
			if (extras.getBoolean("initialize"))
			{
				String tasks_authority_label = "org_dmfs_tasks_authority";
				// getIdentifier returns 0 when the resource isn't defined, in which case the
				// authority comparison is skipped.
				int tasks_authority_id = context.getResources().getIdentifier(tasks_authority_label, "string", context.getPackageName());
				if (tasks_authority_id != 0 && TextUtils.equals(authority, context.getString(tasks_authority_id)))
				{
					// nothing to do for this authority
					return true;
				}
				else if (accountManager.getUserData(account, "HOST").startsWith("webcal"))
				{
					// Webcal accounts get this authority turned off entirely during
					// initialization.
					ContentResolver.setIsSyncable(account, authority, 0);
					ContentResolver.setSyncAutomatically(account, authority, false);
					return true;
				}
				else
				{
					Thread.sleep(5000);
					// Task lists are created before the authority is made syncable and set to sync
					// automatically; an exception here skips both.
					syncTaskLists(account, authority, credentials, fake_user_agent, preemptive_auth);
					ContentResolver.setIsSyncable(account, authority, 1);
					ContentResolver.setSyncAutomatically(account, authority, true);
					return true;
				}
			}

			// Without SYNC_COLLECTIONS the list refresh is opportunistic and its errors are
			// ignored; with it, only lists are refreshed and errors propagate.
			if (extras.getBoolean("org.dmfs.SYNC_COLLECTIONS", false) == false)
			{
				// check for new and updated task lists if we haven't done so for a day
				String last_list_sync = accountManager.getUserData(account, "last_tasks_collection_sync");
				// 24 * 60 * 60 * 1000 is 86,400,000 ms; a missing or non-digit timestamp also
				// forces a refresh, and the digit check keeps parseLong from throwing.
				if (last_list_sync == null || !TextUtils.isDigitsOnly(last_list_sync)
					|| (Long.parseLong(last_list_sync) + 24 * 60 * 60 * 1000) < System.currentTimeMillis())
				{
					Logger.verbose(TAG, "syncing collections");
					try
					{
						syncTaskLists(account, authority, credentials, fake_user_agent, preemptive_auth);
					}
					catch (Exception e)
					{
						// ignore errors, the collection sync is retried on the next run
					}
				}
			}
			else
			{
				// only the task lists have been requested
				syncTaskLists(account, authority, credentials, fake_user_agent, preemptive_auth);
				return true;
			}
			Logger.verbose(TAG, TextUtils.join(", ", extras.keySet()));

			boolean isUpload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
			Logger.debug(TAG, "is Upload: " + isUpload);
			context.getSharedPreferences(context.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			ICalendarConfig.init(context);

			Logger.verbose(TAG, "syncing tasks");

			/*
			 * configuration switches
			 */
			final boolean readonly = Boolean.parseBoolean(accountManager.getUserData(account, "RO")); // read-only mode
			final boolean server_readonly = Boolean.parseBoolean(accountManager.getUserData(account, "SRO")); // server is in read-only mode
			accountManager.getUserData(account, "CONFLICTPOLICY");
			// get request limit
			int reduce_factor = extras.getInt("org.dmfs.syncadapter.REDUCESYNCSET");
			if (reduce_factor == 0)
			{
				reduce_factor = 1;
			}
			else if ((reduce_factor * 2 > MAX_SYNC_SET_SIZE))
			{
				// With MAX_SYNC_SET_SIZE 200 an extra of 150 is capped to 100, so the visitor
				// limit becomes 200/100/2 = 1 and the visit size 2.
				reduce_factor = MAX_SYNC_SET_SIZE / 2;
			}
			if (reduce_factor > 1)
			{
				Logger.verbose(TAG, "reducing sync set by factor " + reduce_factor);
			}

			ProviderTaskStore prov = new ProviderTaskStore(context, account.name, account.type, authority);

			// retrieve flag from account
			final boolean use_compat_sync_method = Boolean.parseBoolean(accountManager.getUserData(account, "use_compat_sync_method"));

			// synchronize the individual task lists
			String authMethod = null;

			// set if the server has more changes than fetched in this run
			boolean more_changes = false;

			// Set as listener on every list client below and closed once after the loop.
			AccountResourceStore resourceStore = new AccountResourceStore(context, "ignored_", authority, account);

			// One key store instance is shared by all list clients and by the push subscription
			// after the loop.
			KeyStore keyStore = new TrustStore(context).keyStore;

			// handle task lists
			TaskList[] lists = prov.getLists();

			// Overwritten by each CalDAV list that has a push topic, so the last such list
			// supplies the gateway used after the loop.
			Map<String, String> pushParameters = null;
			URI pushGateway = null;

			for (TaskList subscribedList : lists)
			{
				CalDavClient davClient = null;
				try
				{
					// check if task list was marked as disabled
					if (!subscribedList.syncEnabled)
					{
						Logger.verbose(TAG, "skipping " + subscribedList.url);
						continue;
					}

					// the collection has local changes to upload
					final boolean update_metadata = subscribedList.dirty && !readonly;

					// get the URI and resolve the scheme dependent part
					String subscribedListHRef = subscribedList.url, ctag = subscribedList.syncTag;
					// A null tag becomes "" so the equality checks below never need a null test;
					// an empty tag never matches since the server tag must be non-empty.
					if (subscribedList.syncTag == null)
					{
						ctag = "";
					}

					if (subscribedListHRef.startsWith("https://caldav.calendar.yahoo.com"))
					{
						// For this one host prefix encoded percent signs are collapsed, e.g.
						// "a%2540b" becomes "a%40b".
						subscribedListHRef = subscribedListHRef.replaceAll("%25", "%");
					}

					// if we are asked to sync only pending operations, skip collections without any
					if (pending_operations_only
						&& (subscribedList.properties == null || subscribedList.properties.size() == 0))
					{
						Logger.info(TAG, "no pending opertaions to sync on " + subscribedList.name + ", skipping");
						continue;
					}

					// Create a client for each resource
					Logger.verbose(TAG, "Syncing " + subscribedListHRef + " " + DAV_USER);
					if (subscribedListHRef.startsWith("webcal"))
					{
						davClient = new WebCalClient(context, "http" + subscribedListHRef.substring(6));
					}
					else if (subscribedListHRef.startsWith("caldav"))
					{
						davClient = new CalDavClient("http" + subscribedListHRef.substring(6));
					}
					else
					{
						davClient = new CalDavClient(subscribedListHRef);
					}

					if (Boolean.parseBoolean(accountManager.getUserData(account, "no_hostname_verification")))
					{
						// disable hostname verification if requested
						davClient.setHostnameVerifier(new AllowAllHostnameVerifier());
					}
					davClient.setDavPushEnabled(enable_push);

					davClient.setTrustStore(keyStore);
					davClient.setParanoidTls(Boolean.parseBoolean(accountManager.getUserData(account, "paranoid_tls")));
					// Webcal lists in a non-webcal account are fetched without the account
					// credentials.
					if (!subscribedListHRef.startsWith("webcal") || sync_endpoint.startsWith("webcal"))
					{
						authenticate(davClient, account, credentials, preemptive_auth);
					}
					// set the ResourceStore
					davClient.setListener(resourceStore);

					// set timeout, if enabled in account
					try
					{
						davClient.setSocketTimeout(Integer.parseInt(accountManager.getUserData(account, "socket_timeout")));
					}
					catch (Exception e1)
					{
						// no valid timeout configured, keep the default
					}

					// set user agent
					if (!TextUtils.isEmpty(fake_user_agent))
					{
						davClient.setUserAgent(fake_user_agent, null);
					}
					else
					{
						davClient.setUserAgent(context.getString(StringResources.user_agent), null);
					}

					if (readonly)
					{
						Logger.verbose(TAG, "one-way-sync enabled - syncing read only");
					}

					if (certificate != null)
					{
						davClient.setTrustedCertificate(certificate);
					}

					// authMethod is shared across lists: the first list probes the server, and if
					// the probe fails that list is skipped and the next one probes again.
					if (authMethod == null)
					{
						if (!davClient.isCalDavServer())
						{
							Logger.verbose(TAG, "url check failed");
							continue;
						}
						// get authentication method
						authMethod = davClient.getAuthScheme();
					}

					// A BASIC scheme turns on preemptive auth, overriding the account flag passed
					// to authenticate.
					if ("BASIC".equalsIgnoreCase(authMethod))
					{
						davClient.setPreemptiveAuth(true);
					}

					AbstractCalendarResource currentRemoteList;
					boolean remoteList_is_read_only;
					try
					{
						currentRemoteList = davClient.fetchCalendarResource();
						// A collection counts as read-only unless it can report privileges and
						// grants at least one of all, write, write-content or write-acl.
						remoteList_is_read_only = !(currentRemoteList instanceof PrivilegeChecker
							&& (((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.all)
								|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write)
								|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write_content)
								|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write_acl)));

						if (authMethod == null)
						{
							authMethod = davClient.getAuthScheme();
							// A null scheme with a read-only result and a password credential
							// suggests the request went unauthenticated, so the fetch is repeated
							// with preemptive auth.
							if (authMethod == null && remoteList_is_read_only && credentials instanceof Password)
							{
								Logger.info(TAG, "still not authenticated, enabling preemptive authentication");
								davClient.setPreemptiveAuth(true);
								currentRemoteList = davClient.fetchCalendarResource();
								remoteList_is_read_only = !(currentRemoteList instanceof PrivilegeChecker
									&& (((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.all)
										|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write)
										|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write_content)
										|| ((PrivilegeChecker) currentRemoteList).supportsPrivilege(Privilege.write_acl)));
							}
							authMethod = davClient.getAuthScheme();
						}
					}
					catch (HttpStatusException e)
					{
						Logger.debug(TAG, "could not get calendar info", e);
						// A failing fetch only skips this list; the others are still synced.
						continue;
					}

					// isReadOnlyForced comes from BaseSyncAdapter and can make every collection
					// read-only.
					final boolean read_only_collection = remoteList_is_read_only | isReadOnlyForced();

					// upload pending metadata changes
					if (subscribedList.properties != null && subscribedList.properties.size() > 0)
					{
						try
						{
							// clearSyncData runs only after a successful PROPPATCH, so failed
							// property changes stay stored and are retried on a later run.
							davClient.proppatch(SyncAdapter.toPropertyUpdate(subscribedList.properties));
							prov.clearSyncData(subscribedList.id);
						}
						catch (Exception e)
						{
							Logger.verbose(TAG, "can't update calendar ", e);
						}
						prov.flushBatches();
					}

					if (pending_operations_only)
					{
						Logger.verbose(TAG, "not continuing after syncing pending operations");
						continue;
					}

					// The same VTODO or VTIMEZONE-only rule as in syncTaskLists decides whether
					// the collection holds tasks.
					if (!currentRemoteList.supportsComponentType(ComponentType.VTODO)
						&& !currentRemoteList.supportsOnlyComponentType(ComponentType.VTIMEZONE))
					{
						Logger.error(TAG, "calendar does not support VTODO component");
						continue;
					}

					String remotePushTopic = currentRemoteList.getPushTopic();

					if (remotePushTopic != null && currentRemoteList instanceof CalDavCalendarResource)
					{
						// The list id is the subscription key tied to the topic.
						pushClient.subscribe(remotePushTopic, Long.toString(subscribedList.id));

						pushParameters = ((CalDavCalendarResource) currentRemoteList).getPushParameters();
						pushGateway = ((CalDavCalendarResource) currentRemoteList).getPushGateway();
					}

					TaskEntitySource vtodoSource = new TaskEntitySource(prov, subscribedList.id);

					boolean remoteList_responds_to_syncToken = currentRemoteList instanceof CalDavCalendarResource
						&& ((CalDavCalendarResource) currentRemoteList).supportsReport(Reports.SYNC_COLLECTION);
					// true if the new tag is taken from the sync-collection response
					boolean use_sync_token;
					// The sync-collection path is taken only if the server offers the report and
					// the account hasn't asked for the compat method.
					if (remoteList_responds_to_syncToken && !use_compat_sync_method)
					{
						String syncToken = SyncAdapter.getCTag(currentRemoteList);
						if (!TextUtils.isEmpty(syncToken)
							&& syncToken.equals(ctag)
							&& (readonly || read_only_collection))
						{
							Logger.info(TAG, "nothing to sync, sync-token did not change & collection is read only");
							continue;
						}
						else if (!TextUtils.isEmpty(syncToken) && syncToken.equals(ctag) && !update_metadata)
						{
							Logger.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
							continue;
						}
						else if (!TextUtils.isEmpty(syncToken) && syncToken.equals(ctag))
						{
							Logger.info(TAG, "no changes on remote collection, faking sync-collection for upload");
							davClient.resetChanges();
							use_sync_token = true;
						}
						else
						{
							Logger.verbose(TAG, "synctoken: " + ctag);
							// The stored tag is sent as the previous sync token; an empty tag
							// requests the full collection.
							davClient.sync(ctag, true, false);

							String newSyncToken = davClient.getSyncToken();

							// check if the sync token has changed, and there is nothing to do
							if (!TextUtils.isEmpty(newSyncToken) && newSyncToken.equals(ctag) && !update_metadata)
							{
								Logger.info(TAG, "nothing to sync, collection not dirty & sync-token did not change");
								continue;
							}
							// Accumulated over all lists, so a single truncated response makes the
							// whole run report failure.
							more_changes |= davClient.needsResync();
							use_sync_token = true;
						}
					}
					else
					// resort to old method
					{
						String remoteCtag = SyncAdapter.getCTag(currentRemoteList);
						// The legacy path requires a tag longer than two characters before
						// treating it as unchanged.
						if (!TextUtils.isEmpty(remoteCtag)
							&& remoteCtag.length() > 2
							&& remoteCtag.equals(ctag)
							&& (readonly || read_only_collection))
						{
							Logger.info(TAG, "nothing to sync, ctag did not change & collection is read only");
							continue;
						}
						else if (!TextUtils.isEmpty(remoteCtag) && remoteCtag.length() > 2 && remoteCtag.equals(ctag) && !update_metadata)
						{
							Logger.info(TAG, "nothing to sync, collection not dirty & ctag did not change");
							continue;
						}
						else if (!TextUtils.isEmpty(remoteCtag) && remoteCtag.length() > 2 && remoteCtag.equals(ctag) && isUpload)
						{
							Logger.info(TAG, "no changes on remote collection, faking sync-collection");
							davClient.resetChanges();
							use_sync_token = false;
						}
						else
						{
							davClient.sync(null, true, use_compat_sync_method);
							use_sync_token = false;
						}
					}

					DavResourceSource remoteSource = new DavResourceSource(davClient);
					// The list is treated as read-only if the account or the collection is; the
					// next flag needs both account and server read-only settings.
					SyncVisitor visitor = new SyncVisitor(remoteSource, vtodoSource, readonly || read_only_collection, readonly && server_readonly,
						new ResourceDescriptor(currentRemoteList));
					// With MAX_SYNC_SET_SIZE 200 and factor 4, the limit is 200/4/2 = 25 and the
					// visit size 200/4 = 50.
					visitor.setLimit(MAX_SYNC_SET_SIZE / reduce_factor / 2);
					boolean syncSuccess = visitor.visit(new IndexVisitable(1), MAX_SYNC_SET_SIZE / reduce_factor);
					// The account is rechecked between visiting and committing so nothing is
					// written for a removed account.
					if (!accountExists(account))
					{
						Logger.warn(TAG, "account has been removed during sync, not committing changes");
						return true;
					}
					visitor.commit();
					// Another sync is requested when the client reports a dummy ETag.
					if (davClient.hasDummyEtag())
					{
						requestResync();
					}
					// One failed list makes the final result false but doesn't stop the loop.
					return_code &= syncSuccess;

					String newCTag;
					// The new tag comes from the same source used to decide above, the sync
					// response or the collection's CTag.
					if (use_sync_token)
					{
						newCTag = davClient.getSyncToken();
					}
					else
					{
						newCTag = SyncAdapter.getCTag(currentRemoteList);
					}
					// The tag is stored only on success, so a failed list is compared against its
					// old tag and synced again next time.
					if (!TextUtils.isEmpty(newCTag) && !newCTag.equals(subscribedList.syncTag) && syncSuccess)
					{
						prov.markSynced(subscribedList.id, newCTag);
						prov.flushBatches();
					}

					// update list name and color, if enabled
					String wouldLikeSyncColorAndName = accountManager.getUserData(account, "sync_color_and_name");
					// The same rule as in syncTaskLists: unset means color and name are synced.
					if (syncSuccess && (wouldLikeSyncColorAndName == null || Boolean.parseBoolean(wouldLikeSyncColorAndName)))
					{
						Integer remoteColor = currentRemoteList.getColor();
						String remoteName = currentRemoteList.getDisplayName();
						if (remoteColor != null && remoteColor.intValue() != subscribedList.color)
						{
							prov.setListColor(subscribedList.id, remoteColor.intValue());
						}
						if (remoteName != null && !remoteName.equals(subscribedList.name))
						{
							prov.renameList(subscribedList.id, remoteName);
						}
					}
					ProviderTaskStore.doNothing();
					prov.flushBatches();
				}
				catch (NotFoundException e1)
				{
					Logger.verbose(TAG, e1.getMessage());
					// A missing collection is disabled locally rather than deleted, and the loop
					// continues with the next list.
					prov.disableList(subscribedList.id);
					prov.flushBatches();
				}
				catch (HttpStatusException e1)
				{
					// Forbidden and gone are handled like not-found and disable the list.
					if (e1.statusCode == HttpURLConnection.HTTP_FORBIDDEN)
					{
						Logger.verbose(TAG, e1.getMessage());
						prov.disableList(subscribedList.id);
						prov.flushBatches();
					}
					else if (e1.statusCode == HttpURLConnection.HTTP_GONE)
					{
						Logger.verbose(TAG, e1.getMessage());
						prov.disableList(subscribedList.id);
						prov.flushBatches();
					}
					else if (!subscribedList.url.startsWith("webcal"))
					{
						// Other HTTP errors abort the whole sync, except for webcal lists, whose
						// errors are swallowed.
						throw e1;
					}
				}
				finally
				{
					if (davClient != null)
					{
						// Closed on every path, including continue and rethrown exceptions.
						davClient.close();
					}
				}

				// Reached only when the list's body completes or a caught exception is handled; a
				// continue inside the try skips it.
				prov.resetChanged();
			}

			// Closed once after every list has been processed and before the push subscription.
			resourceStore.close();

			if (!accountExists(account))
			{
				Logger.warn(TAG, "account has been removed during commit");
				return true;
			}

			// Needs both a gateway found on some CalDAV list and push enabled for the account.
			if (pushGateway != null && enable_push)
			{
				pushClient.subscribeWithTrust(pushParameters, pushGateway, keyStore, Boolean.parseBoolean(accountManager.getUserData(account,
					"no_hostname_verification")) ? new AllowAllHostnameVerifier() : null, credentials);
			}

			// reset FULLSYNC flag
			accountManager.setUserData(account, "FULLSYNC", "false");

			// Reports failure if any list failed or any server had more changes than fetched, so
			// the caller can repeat the sync.
			return return_code && !more_changes;
		}
		finally
		{
			// Pairs with the load call at the start and runs on every return and exception.
			pushClient.unbind();
		}
	}


	/**
	 * Lets the client authenticate with the account's credentials.
	 */
	private void authenticate(CalDavClient client, Account account, AuthToken authToken, boolean preemptive)
	{
		// The account's authtoken_type selects the authenticator, which turns the given token into
		// a session and then into the HTTP authenticator set on the client.
		client.setAuthenticator(AuthenticatorFactory.getInstance(context, accountManager.getUserData(account, "authtoken_type")).sessionFromToken(authToken)
			.getHttpAuthenticator(context));
		client.setPreemptiveAuth(preemptive);
	}
}
