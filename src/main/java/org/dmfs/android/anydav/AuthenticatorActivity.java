/*
 * Runs the interactive setup of a DAV account. It collects a server URL, username and password,
 * which can be prefilled from intent extras, then normalizes and validates the URL and hands the
 * credentials to a background worker thread. The static helpers are what those workers call to
 * swap the progress dialog (id 1) for an error or certificate dialog. Calendar and address book
 * choices go through MultiselectActivity, whose results come back in onActivityResult and lead on
 * to finishLogin. finishLogin writes the account, its secret and user data into AccountManager,
 * sets syncability per authority, and reports the result to the AccountAuthenticatorResponse
 * through finish.
 */
package org.dmfs.android.anydav;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.http.HttpHost;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.ClientCertSecret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.lookup.HostLookupListener;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.bugNotifications.BugReport;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.WebDavClient;
import org.dmfs.dav.ProxyHelper;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.CardDavAddressbookResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.logging.Logger;
import org.dmfs.security.CertificateUtils;

/**
 * Manages a process to add a caldav (or carddav) account.
 *
 */
public class AuthenticatorActivity extends AppCompatActivity implements HostLookupListener
{
    private static final String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	public static final int[] colorPalette = { -4194304, -16728064, -16777024, -4145152, -16727872, -4194112, -8372224, -16744384,
			-12582784, -8388544, -12550144, -16760704, -8388608, -16744448, -16777088, -8355840, -8388480, -16744320,
			-65536, -16711936, -16776961, -32768, -8323328, -8388353, -65408, -16711808, -16744193 };

	/**
	 * True if the Android SDK is older than API level 14 or exactly API level 16.
	 */
	public static final boolean preSdk14AuthenticatorApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN;

	private final static Pattern ipAddressPattern = Pattern.compile("((\\:\\/\\/)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Group 1 captures everything after the "mailto:" prefix.
	 */
	final static Pattern mailtoPattern = Pattern.compile("mailto:(.*)");


	/**
	 * Discovered calendar resources. selectCalendars only acts when this list is non-empty, and it
	 * is saved as "_caldata" across recreation.
	 */
	List<AbstractCalendarResource> caldavData;
	/**
	 * For new accounts this is the normalized URL set in onOkClick; otherwise it comes from the
	 * intent's "url" extra. finishLogin stores it as "HOST".
	 */
	String serverUrl;
	/**
	 * Stays null for a new account until an address book name or the "aname" result supplies it.
	 * onCreate derives newAccount from whether it was passed.
	 */
	String accountName;
	/**
	 * Maps address book URL to display name for the books chosen either in the picker or
	 * automatically.
	 */
	Bundle selectedAddressBooks;
	/**
	 * String-valued options such as "fake_ios_user_agent", "preemptive_auth",
	 * "convergence_workaround" and "proxy_type". onCreate fills in defaults and a request-code-3
	 * result replaces them. Values are parsed with Boolean.parseBoolean, so any text other than
	 * "true" counts as false.
	 */
	Bundle serverOptions;
	/**
	 * Maps URL to display name, as built by parseAddressBooks. selectAddressBooks shows a picker
	 * only when it holds more than one entry.
	 */
	Bundle addressBooks;
	EditText urlEdit;
	CheckBox sslCheckBox;
	EditText usernameEdit;
	PasswordEdit passwordEdit;
	View okButton;
	TextView statusText;
	/**
	 * A thread to discover the server and calendar url
	 */
	Thread worker = null;
	/**
	 * Created during construction on the UI thread. It carries the delayed URL check and the
	 * auto-submit runnable posted from onCreate.
	 */
	Handler handler = new Handler();

	String username;
	String password;

	boolean busy = false;
	/**
	 * Saved to user data as "RO". A request-code-1 result can only turn it on, never off.
	 */
	private boolean readOnly = false;
	/**
	 * Becomes false once the user edits a calendar colour or name in the picker. finishLogin then
	 * writes sync_color_and_name=false.
	 */
	private boolean updateColorOrName = true;

	/**
	 * When set, finishLogin stores it in encoded form as "CERT", and it is kept as "_cert" across
	 * recreation.
	 */
	X509Certificate pinnedCertificate = null;
	/**
	 * Set only through disableHostVerification and stored as "no_hostname_verification".
	 */
	boolean noHostVerification = false;

	/**
	 * calendarNames, calendarUrls, calendarSummaries and calendarColors are parallel lists indexed
	 * by position. selectedKeys holds indices into them, and finishLogin reads calendarUrls at
	 * index 0, so that list must not be empty by then.
	 */
	ArrayList calendarNames = new ArrayList();
	ArrayList calendarUrls = new ArrayList();
	private String addressBookUrl;

	private String addressBookName;
	/**
	 * Filled in the same order as the names shown in the address book picker, so result indices
	 * map back to URLs.
	 */
	private ArrayList addressBookUrls = new ArrayList();
	ArrayList calendarSummaries = new ArrayList();
	ArrayList selectedKeys = new ArrayList();
	ArrayList calendarColors = new ArrayList();
	Button clientCertButton;
	ImageButton sslHelpButton;

	// true if no account name has been passed
	boolean newAccount;
	/**
	 * KeyChain alias of the chosen client certificate. It is used for the button label and for
	 * ClientCertSecret when the data URI is not "password:".
	 */
	String certAlias;
	private AuthToken authToken;
	/**
	 * Built in onOkClick. finishLogin stores its string form as the account password, so it must
	 * be set before finishLogin runs.
	 */
	StoredSecret secret;
	String calendarUserAddress = null;
	/**
	 * Intent data URI. When it starts with "password:", a username/password secret is chosen; any
	 * other value selects a client certificate secret. Its text is stored as "authtoken_type".
	 */
	Uri dataUri;
	/**
	 * The response to send the result to when this activity finishes.
	 */
	private AccountAuthenticatorResponse accountAuthenticatorResponse = null;

	/**
	 * The data we want to return to the account manager.
	 */
	private Bundle resultExtras = null;


	/**
	 * CardDAV endpoint. It starts out as the intent URL, may be replaced by a "carddav" default,
	 * and otherwise falls back to serverUrl in onOkClick.
	 */
	String carddavUrl;

	/**
	 * The proxy of the setup's connections, null for none.
	 */
	HttpHost proxy;

	/**
	 * Certificate presented by the server. Dialog 5 shows its subject, issuer and fingerprint.
	 */
	X509Certificate serverCertificate;
	private AccountManager accountManager;

	/**
	 * Worker callback that replaces the progress dialog with the connection error dialog (4). Any
	 * exception from dialog handling is swallowed so that it cannot propagate into the caller.
	 */
	static void showConnectionError(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(4);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Worker callback that replaces the progress dialog with the protocol error dialog (2).
	 * Exceptions are swallowed, as in showConnectionError.
	 */
	static void showProtocolError(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.showDialog(2);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Worker callback for rejected credentials. For an existing account, where only the password
	 * is being re-entered, it still goes on to finishLogin. A new account gets dialog 3, or dialog
	 * 7 when the server URL contains the iCloud CalDAV host.
	 */
	static void handleUnauthorized(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			Logger.info(TAG, "unauthorized");
			if (!activity.newAccount)
			{
				activity.finishLogin();
			}
			else
			{
				// iCloud gets a special warning
				activity.showDialog(activity.serverUrl != null && activity.serverUrl.contains("caldav.icloud.com") ? 7 : 3);
			}
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Removing dialog 5 before showing it forces onCreateDialog to build it again. Managed dialogs
	 * are otherwise cached, and the cached one would show the previous certificate's details.
	 */
	static void showCertificateDialog(AuthenticatorActivity activity)
	{
		try
		{
			activity.removeDialog(1);
			activity.removeDialog(5);
			activity.showDialog(5);
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Swaps the progress dialog for the authentication failed dialog (3). Unlike the other helpers
	 * it does not catch exceptions.
	 */
	static void showVerificationFailed(AuthenticatorActivity activity)
	{
		activity.removeDialog(1);
		activity.showDialog(3);
	}

	/**
	 * Returns the URLs and names of the given address books.
	 */
	static Bundle parseAddressBooks(List<CardDavAddressbookResource> addressBooks)
	{
		// LinkedHashMap keeps discovery order while the map is built. If two address books share
		// an Android URI, the later display name replaces the earlier one.
		Map<String, String> map = new java.util.LinkedHashMap<String, String>();
		for (CardDavAddressbookResource addressBook : addressBooks)
		{
			map.put(addressBook.getAndroidUri().toString(), addressBook.getDisplayName());
		}
		return toBundle(map);
	}

	/**
	 * Copies every entry as a String into a new Bundle. A null map gives null, and a non-String
	 * key or value throws ClassCastException.
	 */
	static Bundle toBundle(Map map)
	{
		if (map != null)
		{
			Bundle bundle = new Bundle();
			for (String key : (Set<String>) map.keySet())
			{
				bundle.putString(key, (String) map.get(key));
			}
			return bundle;
		}
		return null;
	}

	/**
	 * Maps a dialog id to its message text. Ids 1 and 5 yield null because those dialogs build
	 * their own content.
	 */
	private String getDialogMessage(int id)
	{
		String result = null;
		switch (id)
		{

			case 2:
				result = getString(Strings.errorProtocol);
				break;
			case 3:
				result = getString(Strings.errorAuthFailed);
				break;
			case 4:
				result = getString(Strings.errorConnection);
				break;
			case 6:
				result = getString(Strings.errorInvalidUrl);
				break;
			case 7:
				result = getString(Strings.messageIcloud);
				break;
		}
		return result;
	}

	/**
	 * Takes the SHA1 digest of the DER-encoded certificate and renders it as hex joined by ":".
	 * Any failure gives an empty string instead of an exception.
	 */
	private static String getCertificateFingerprint(X509Certificate c)
	{
		String result = "";

		try
		{
			result = CertificateUtils.toHexString(":", CertificateUtils.digest("SHA1", c.getEncoded()));
		}
		catch (Exception e)
		{
			// just return an empty string if something goes wrong
		}

		return result;
	}

	/**
	 * Splits the principal's string form on commas and appends the value of every part starting
	 * with "CN=", "cn=" or "Cn=", with no separator. For example "CN=a,O=b,CN=c" gives "ac", and a
	 * name without a CN gives "".
	 */
	private static String getCommonName(X500Principal x500Principal)
	{
		String[] parts = x500Principal.getName().split(",");
		String result = "";

		for (String part : parts)
		{
			if (part.startsWith("CN=") || part.startsWith("cn=") || part.startsWith("Cn="))
			{
				result += part.substring(3);
			}
		}

		return result;
	}

	/**
	 * A missing or "no_proxy" type returns null, as does any unrecognised type.
	 * "custom_http_proxy" reads its address from "http_proxy_host". An IllegalArgumentException
	 * from ProxyHelper is logged and also yields null.
	 */
	public static HttpHost getProxyHost(Context context, Bundle options)
	{
		AccountManager.get(context);

		String proxyType = options.getString("proxy_type");

		if (proxyType == null || "no_proxy".equals(proxyType))
		{
			return null;
		}

		try
		{
			if ("system_http_proxy".equals(proxyType))
			{
				return ProxyHelper.getSystemProxy(context);
			}
			else if ("custom_http_proxy".equals(proxyType))
			{
				return ProxyHelper.getCustomProxy(context, options.getString("http_proxy_host"));
			}
			else
			{
				return null;
			}
		}
		catch (IllegalArgumentException e)
		{
			Logger.warn("org.dmfs.settings", "can't determine proxy address", e);
			return null;
		}
	}

	public static boolean readBooleanSetting(Context context)
	{
		// Boolean.parseBoolean is case-insensitive, so only a resource text equal to "true" in any
		// letter case gives true.
		return Boolean.parseBoolean(context.getString(Strings.defaultBooleanSetting));
	}

	/**
	 * Check if the host of the given url can be resolved by {@link Inet6Address}.
	 * 
	 * @param url
	 *            The url to check.
	 * 
	 * @return true if the host of the url could be resolved
	 */
	private static boolean isIpv6Address(String url)
	{
		// getByName here is InetAddress's static method reached through the subclass name. True
		// therefore means the host is a literal address or resolved to an address of either
		// family, and the call can block on a DNS lookup. Unparseable URLs fail in URI.create with
		// a RuntimeException and give false.
		try
		{
			String host = URI.create(url).getHost();
			if (host != null)
			{
				Inet6Address.getByName(host);
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			// host could not be resolved
		}
		catch (RuntimeException e)
		{
			// url could not be parsed
		}
		return false;
	}

	/**
	 * Check if the host of the given url can be resolved by {@link Inet4Address}.
	 * 
	 * @param url
	 *            The url to check.
	 * 
	 * @return true if the host of the url could be resolved
	 */
	private static boolean isIpv4Address(String url)
	{
		// Same behaviour as isIpv6Address: getByName is InetAddress's static method, so any
		// resolvable host or literal address of either family gives true. Lookup failures and
		// unparseable URLs give false.
		try
		{
			String host = URI.create(url).getHost();
			if (host != null)
			{
				Inet4Address.getByName(host);
				return true;
			}
		}
		catch (UnknownHostException e)
		{
			// host could not be resolved
		}
		catch (RuntimeException e)
		{
			// url could not be parsed
		}
		return false;
	}

	/**
	 * Add the entered account to the Account Manager
	 */
    final void finishLogin() {
        Logger.info(TAG, "finishLogin()");
        // These flags decide below whether the calendar and task authorities are made syncable for
        // the account.
        boolean includeTasks = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTasksEnabled(this);
        boolean enableCalendarSync = org.dmfs.caldav.authenticator.AuthenticatorActivity.isCalendarEnabled(this);
		readBooleanSetting(this);
        String contactsAuthority = getString(Strings.syncAuthority);
        String taskAuthority = null;
        if (includeTasks) {
            taskAuthority = org.dmfs.caldav.authenticator.AuthenticatorActivity.getTasksAuthority(this);
        }
        final String initialAccountName = accountName;
        // A new account with the name of an existing one is renamed rather than rejected. For
        // example, an address book "Contacts" for account "alice" gives "Contacts (alice)". Every
        // step below then treats the account as existing: calendar and task sync is off and
        // CalendarSetupTask is not run. An existing account (re-entered password) keeps its name.
        final Account[] accounts = accountManager.getAccountsByType(getString(Strings.accountType));
        boolean alreadyExists = false;
        for (final Account a : accounts) {
            if (newAccount && a.name.equals(initialAccountName)) {
                alreadyExists = true;
                break;
            }
        }
        if (alreadyExists) {
            accountName = addressBookName + " (" + accountName + ")";
        }
        // Built after any renaming, so both the new account and its settings use the final name.
        final Account account = new Account(accountName, getString(Strings.accountType));
        Logger.info(TAG, "account created");
		// This serialized secret only seeds the password passed to addAccountExplicitly.
		// setPassword further down replaces it with the secret built in onOkClick.
		String userData = new UserCredentialsSecret(this, this.username, this.password, null).toString();
        if (this.newAccount) {
            Bundle userbundle = new Bundle();
            Logger.info(TAG, "add account ");

            // The user-data bundle is empty; every setting is written afterwards with setUserData
            // on the account that was just added.
            accountManager.addAccountExplicitly(account, userData, userbundle);

            // Inserts a contacts Settings row for the account so that its ungrouped contacts are
            // shown and synced.
            ContentValues values = new ContentValues();
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, this.accountName);
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);

            // make ungrouped contacts of this account visible
            values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);

            values.put(ContactsContract.Settings.SHOULD_SYNC, 1);

            getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

            // Requires at least one calendar URL; with an empty list get(0) throws
            // IndexOutOfBoundsException.
            accountManager.setUserData(account, "URL", (String) calendarUrls.get(0));
            // The fixed user-agent text is stored only when the option parses as true; otherwise
            // an empty string is stored.
            accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(
                    serverOptions.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
            accountManager.setUserData(account, "HOST", serverUrl);
            if (Boolean.parseBoolean(serverOptions.getString("preemptive_auth"))) {
                accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
            }
            // The option is persisted under "enforce_dtend", which is the same key onCreate
            // accepts as a fallback source for convergence_workaround.
            if (Boolean.parseBoolean(serverOptions.getString("convergence_workaround"))) {
                accountManager.setUserData(account, "enforce_dtend", "true");
            }
            accountManager.setUserData(account, "VERSION", "1");
            accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
            if (this.pinnedCertificate != null) {
                String encodedCertificate = CertificateUtils.encodeCertificate(this.pinnedCertificate);
                accountManager.setUserData(account, "CERT", encodedCertificate);
            }

            accountManager.setUserData(account, "PERIODICSYNC", "true");
            accountManager.setUserData(account, "long_term_sync", "true");
            // Intervals and ranges come straight from string resources, so changing those
            // resources changes the defaults of newly created accounts.
            accountManager.setUserData(account, "long_term_sync_interval", getString(Strings.longTermSyncInterval));
            accountManager.setUserData(account, "SYNCRANGEPAST", getString(Strings.syncRangePast));
            accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(Strings.syncRangeFuture));
            accountManager.setUserData(account, "long_term_sync_range_past", getString(Strings.longTermRangePast));
            accountManager.setUserData(account, "long_term_sync_range_future", getString(Strings.longTermRangeFuture));

            // dataUri must be non-null here. It comes from the intent in onCreate or onOkClick, or
            // from saved state.
            accountManager.setUserData(account, "authtoken_type", dataUri.toString());
            accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));

            // Colour and name sync is switched off when the user edited a colour or name, or when
            // the resource disables it; in either case the key is written as "false".
            if (!updateColorOrName || !Boolean.parseBoolean(getString(Strings.colorAndNameSync))) {
                accountManager.setUserData(account, "sync_color_and_name", "false");
            }

            accountManager.setUserData(account, "sync_attendees", getString(Strings.syncAttendees));
            accountManager.setUserData(account, "address_book_url", addressBookUrl);
            accountManager.setUserData(account, "USER", username);
            accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
            accountManager.setUserData(account, "SYNCINTERVAL", getString(Strings.syncInterval));

            accountManager.setUserData(account, "sync_im", "true");
            accountManager.setUserData(account, "sync_relations", "true");
            accountManager.setUserData(account, "socket_timeout", getString(Strings.socketTimeout));
            accountManager.setUserData(account, "sync_phonetic_names", "true");
            accountManager.setUserData(account, "group_type", getString(Strings.groupType));

            accountManager.setUserData(account, "enable_push", getString(Strings.enablePush));

            if (pinnedCertificate != null) {
                String encodedCertificate = CertificateUtils.encodeCertificate(pinnedCertificate);
                accountManager.setUserData(account, "CERT", encodedCertificate);
            }

            // PREEMPTIVEAUTH can be set by either the server option above or this resource
            // default; neither of them ever writes "false".
            if ("true".equals(getString(Strings.preemptiveAuthDefault))) {
                accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
            }

            Logger.info(TAG, "add account");
            accountManager.setPassword(account, secret.toString());
            // Renamed accounts skip calendar setup, which matches the calendar sync being disabled
            // for them below.
            if (!alreadyExists) {
                new CalendarSetupTask(this, this).execute();
            }
        }
        else {
            // Existing account: only the stored secret is replaced, and no user data is touched.
            accountManager.setPassword(account, secret.toString());
        }


        // setIsSyncable uses 1 for syncable, 0 for not syncable and -1 for unknown. For example,
        // with calendars enabled a fresh account gets auto-sync on and 1, a renamed one gets
        // auto-sync off and 0, and with calendars disabled the result is off and -1.
        ContentResolver.setSyncAutomatically(account, "com.android.calendar", enableCalendarSync && !alreadyExists);
        ContentResolver.setIsSyncable(account, "com.android.calendar", enableCalendarSync ? (alreadyExists ? 0 : 1) : -1);
        if (includeTasks) {
            // Inside this branch includeTasks is true, so auto-sync and syncability depend only on
            // whether the account was renamed.
            ContentResolver.setSyncAutomatically(account, taskAuthority, includeTasks && !alreadyExists);
            ContentResolver.setIsSyncable(account, taskAuthority, includeTasks ? (alreadyExists ? 0 : 1) : -1);
        }
        // Contacts always sync through the resource-configured authority, and the platform
        // contacts authority is marked as not syncable for this account.
        ContentResolver.setSyncAutomatically(account, contactsAuthority, true);
        ContentResolver.setIsSyncable(account, contactsAuthority, 1);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
        Logger.info(TAG, "set sync auto");
        {

            // The extras of this intent become resultExtras, which finish() delivers to the
            // authenticator response.
            final Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(Strings.accountType));
            // update the auto sync intervals

            final Bundle options = new Bundle();

            // Long.valueOf throws NumberFormatException if the interval resource is not a whole
            // number.
            org.dmfs.sync.SyncSettings.apply(account, Long.valueOf(getString(Strings.syncInterval)).longValue(), options);
			if (enableCalendarSync && !alreadyExists) {
                // Only the calendar authority gets the long-term interval together with the
                // "long_term" sync window option, and only when calendar sync was enabled for a
                // non-renamed account.
                options.putString("sync_window", "long_term");
                org.dmfs.sync.SyncSettings.apply(account, Long.valueOf(getString(Strings.longTermSyncInterval)).longValue(), options, "com.android.calendar");
            }
            // Setting resultExtras before finish() makes finish report success instead of
            // cancellation.
            this.resultExtras = intent.getExtras();
            this.setResult(RESULT_OK, intent);
            Toast.makeText(this, getString(Strings.accountCreated), Toast.LENGTH_LONG).show();
            Logger.info(TAG, "finish");

            // The next-steps screen is started before this activity finishes, so the user lands
            // there after setup.
            NextStepsActivity.start(this, getString(Strings.nextStepsTitle), getString(Strings.nextStepsMessage,
                    getString(Strings.providerName), org.dmfs.carddav.authenticator.AuthenticatorActivity.getContactsLabel(this, account)), account);

            finish();
        }
    }
	
	/**
	 * Does nothing when no calendars were discovered. addressBooks must be non-null here, since
	 * both paths read it.
	 */
	final void selectCalendars()
	{

		if (caldavData.size() > 0)
		{
			// When both auto-select resources are true, every index is selected and the calendar
			// picker is skipped. For example, 3 calendar names give keys [0, 1, 2].
			if (Boolean.parseBoolean(getString(Strings.autoSelectCalendars)) && Boolean.parseBoolean(getString(Strings.autoSelectAddressBooks)))
			{
				// select all calendars without asking
				selectedKeys.clear();
				for (int k = 0; k < calendarNames.size(); k++)
				{
					selectedKeys.add(Integer.valueOf(k));
				}
				selectAddressBooks();
				return;
			}

			// Closes the progress dialog before the picker covers the screen.
			removeDialog(1);

			// let the user select the calendars
			Intent i = new Intent(this.getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(Strings.calendarsTitle));
			i.putExtra("back", getString(Strings.backButton));
			// The button reads "finish" when address book selection will not show a second picker,
			// which happens when the flag is set and there are fewer than two address books.
			i.putExtra("next", (Boolean.parseBoolean(getString(Strings.autoSelectFlag)) && addressBooks.size() < 2 ? getString(Strings.buttonFinish)
				: getString(Strings.buttonNext)));
			// multiselectable list
			i.putExtra("multiselect", true);
			// editable rows
			i.putExtra("allowmodify", true);
			// display the color edit button
			i.putExtra("editcolor", true);
			// show summary
			i.putExtra("showsummary", true);
			// show colors
			i.putExtra("showcolors", true);
			// min selections
			i.putExtra("minsel", 1);
			// select all if requested
			i.putExtra("select_all", Boolean.parseBoolean(getString(Strings.autoSelectCalendars)));
			// set the list
			i.putStringArrayListExtra("names", calendarNames);
			i.putIntegerArrayListExtra("keys", selectedKeys);
			i.putIntegerArrayListExtra("colors", calendarColors);
			i.putStringArrayListExtra("summaries", calendarSummaries);
			// The result comes back in onActivityResult under request code 2.
			startActivityForResult(i, 2);
		}
	}

	private void selectAddressBooks()
	{
		// The picker appears only for more than one address book; zero or one is chosen
		// automatically.
		if (addressBooks.size() > 1)
		{
			removeDialog(1);

			// let the user select the address books
			Intent i = new Intent(this.getBaseContext(), MultiselectActivity.class);
			i.putExtra("title", getString(Strings.addressBooksTitle));
			i.putExtra("back", getString(Strings.backButton));
			i.putExtra("next", getString(Strings.buttonNext));
			// multiselectable list
			i.putExtra("multiselect", true);
			// editable rows
			i.putExtra("allowmodify", true);
			// display the color edit button
			i.putExtra("editcolor", false);
			// show summary
			i.putExtra("showsummary", true);
			// show colors
			i.putExtra("showcolors", false);
			// min selections
			i.putExtra("minsel", 1);
			// set the list
			ArrayList<String> names = new ArrayList<String>();
			// The summaries list is reused for the address book picker, so the calendar summaries
			// are replaced here. names, calendarSummaries and addressBookUrls are filled in the
			// same keySet order, so a result index points to the same book in all three.
			addressBookUrls.clear();
			calendarSummaries.clear();
			for (String addressBookUrl : addressBooks.keySet())
			{
				names.add(addressBooks.getString(addressBookUrl));
				try
				{
					// The summary is the URL's path, or the raw URL when it cannot be parsed as a
					// URI.
					calendarSummaries.add(new URI(addressBookUrl).getPath());
				}
				catch (URISyntaxException e)
				{
					calendarSummaries.add(addressBookUrl);
				}
				addressBookUrls.add(addressBookUrl);
			}
			i.putStringArrayListExtra("names", names);
			i.putStringArrayListExtra("summaries", calendarSummaries);
			// The result comes back in onActivityResult under request code 4.
			startActivityForResult(i, 4);
		}
		else
		{
			// automatically choose the first address book
			if (addressBookUrl == null)
			{
				// An address book URL chosen earlier is kept. With an empty bundle, toArray
				// returns the one-slot array holding null, so the URL and name stay null.
				addressBookUrl = addressBooks.keySet().toArray(new String[1])[0];
			}
			addressBookName = addressBooks.getString(addressBookUrl);
			selectedAddressBooks = new Bundle();
			selectedAddressBooks.putString(addressBookUrl, addressBookName);
			if (accountName == null)
			{
				// A new account without a name is named after its only address book.
				accountName = addressBooks.getString(addressBookUrl);
			}
			finishLogin();
		}
	}

	static void disableHostVerification(AuthenticatorActivity activity)
	{
		activity.noHostVerification = true;
	}

    /**
     * Each call starts a new thread and overwrites worker without stopping the previous thread.
     */
    public final void discoverServer(String baseUrl) {
        worker = new AddressBookDiscoveryThread(this, baseUrl);
        worker.start();
    }


    /**
     * The thread checks the credentials against baseUrl in the background and reports back through
     * the static helpers above.
     */
    public final void verifyCredentials(String baseUrl, String usr, String pwd) {
        worker = new ManualSetupCalendarDiscoveryThread(this, baseUrl, usr, pwd);
        worker.start();
    }

	@Override
	public final void onHostResolved(String hostname, InetAddress address)
	{
		// The callback is ignored unless the hostname matches the host of the current URL, so
		// lookups started for earlier text cannot change the UI. An empty or null normalized URL
		// is also ignored.
		final String url = getNormalizedUrl();
		if (address == null && !TextUtils.isEmpty(url) && hostname.equals(Uri.parse(url).getHost()))
		{
			showError(getString(Strings.hostLookupFailed));
		}
		else if (!TextUtils.isEmpty(url) && hostname.equals(Uri.parse(url).getHost()))
		{
			updateOkButton();
		}
	}

    /**
     * && binds tighter than ||. With no required property any server passes. Otherwise the header
     * must already be present, or detectDavServer must return true and the header must be present
     * afterwards. detectDavServer runs only when the header is missing.
     */
    public final boolean checkDavResource(CalDavClient client) throws IOException, DavException, AuthorizationException {
        final String requiredProperty = getString(Strings.requiredProperty);
        return TextUtils.isEmpty(requiredProperty) || client.getHeaderValue(requiredProperty) != null || client
                .detectDavServer() && client.getHeaderValue(requiredProperty) != null;
    }

    /**
     * Same rule as the CalDAV overload, applied to a plain WebDAV client.
     */
    public final boolean checkDavResource(WebDavClient client) throws IOException, DavException, AuthorizationException
    {
        final String requiredProperty = getString(Strings.requiredProperty);
        return TextUtils.isEmpty(requiredProperty) || client.getHeaderValue(requiredProperty) != null
                || client.detectDavServer() && client.getHeaderValue(requiredProperty) != null;
    }


	public final void showError(String message)
	{
		statusText.setText(message);
		statusText.setVisibility(View.VISIBLE);

		// disable own button to avoid multiple tests at the same time
		okButton.setEnabled(false);
	}

	/**
	 * Only the first occurrence of the scheme is rewritten, and a URL without an explicit scheme
	 * is left as typed. The client certificate views are shown only when SSL is on and the
	 * platform supports client certificates.
	 */
	public void clickUseSsl(View view)
	{
		String url = urlEdit.getText().toString().trim();
		boolean useSsl = sslCheckBox.isChecked();

		// switch the scheme of the url according to the checkbox
		if (url.startsWith("http:") && useSsl)
		{
			urlEdit.setText(url.replaceFirst("http:", "https:"));
		}
		else if (url.startsWith("https:") && !useSsl)
		{
			urlEdit.setText(url.replaceFirst("https:", "http:"));
		}

		// show / hide client cert selection
		clientCertButton.setVisibility(useSsl && !preSdk14AuthenticatorApi ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.clientCertRow).setVisibility(useSsl && !preSdk14AuthenticatorApi ? View.VISIBLE : View.GONE);
		findViewById(ViewIds.sslHelpButton).setVisibility(useSsl && !preSdk14AuthenticatorApi ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the normalized url entered by the user.
	 * <ul>
	 * <li>trims any wspace from the entered url.</li>
	 * <li>Depending on the current state of the ssl checkbox, add http:// or https:// to the url.</li>
	 * <li>finally validates the content of the url.</li>
	 * </ul>
	 * 
	 * @return The normalized url or <code>null</code>, if the url is not valid.
	 */
	public final String getNormalizedUrl()
	{
		// Returns "" for empty input and null for input that fails validation, so callers must
		// handle both.
		String url = this.urlEdit.getText().toString().trim();

		if (url.length() == 0)
		{
			url = "";
		}
		else {
			// Each placeholder is replaced by the URL-encoded username in plain, lower or upper
			// case. The LOCAL variants use only the text before the last '@'; for example
			// "user@host" gives "user". An encoding failure is logged and leaves the remaining
			// placeholders in place.
			if (url.contains("@@@@@:")) {
				String username = this.usernameEdit.getText().toString().trim();
				// substitute placeholders by username related information
				try {
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOWER:@@@@@", java.net.URLEncoder.encode(username.toLowerCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_UPPER:@@@@@", java.net.URLEncoder.encode(username.toUpperCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME:@@@@@", java.net.URLEncoder.encode(username, "UTF-8"));
					final int pos = username.lastIndexOf('@');
					if (pos >= 0) {
						username = username.substring(0, pos);
					}
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL_LOWER:@@@@@", java.net.URLEncoder.encode(username.toLowerCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL_UPPER:@@@@@", java.net.URLEncoder.encode(username.toUpperCase(), "UTF-8"));
					url = url.replace("@@@@@:org.dmfs.USERNAME_LOCAL:@@@@@", java.net.URLEncoder.encode(username, "UTF-8"));
				}
				catch (Exception e) {
					Logger.error(TAG, "could not process username", e);
				}
			}
			// if no URL with a host has been passed, try to resolve the entered value
			final String urlString = getIntent().getStringExtra("url");
			// The resolver is consulted only when the intent did not supply a URL with a host. A
			// null result keeps the typed value.
			final Uri uri = urlString == null ? null : Uri.parse(urlString);
			if (uri == null || uri.getHost() == null) {
				final String resolvedUrl = org.dmfs.carddav.authenticator.UrlResolver.INSTANCE.resolveUrl(this, url);
				if (resolvedUrl != null) {
					url = resolvedUrl;
				}
			}
			

			// add http by default if the scheme is missing
			if (!url.startsWith("http://") && !url.startsWith("https://"))
			{
				url = (this.sslCheckBox.isChecked() ? "https://" : "http://") + url;
			}

			// validate the url
			if (url.matches("(http(s?)://)?(([a-zA-Z0-9-]+)|(([a-zA-Z0-9-]+\\.)*[a-zA-Z0-9-]+))(:\\d+)?(/.*)?") || isIpv4Address(url)
				|| isIpv6Address(url))
			{
				try
				{
					// The leading-zero rewrite is attempted only when java.net.URI cannot find a
					// host.
					if (URI.create(url).getHost() == null)
					{
						// check for ip addresses with leading zeros
						Matcher m = ipAddressPattern.matcher(url);
						if (m.find())
						{
							url = m.replaceFirst("$1$3$4$5$6");
							Logger.error(TAG, "fixed URL: " + url);
						}

					}
				}
				catch (IllegalArgumentException e)
				{
					// the URL is not valid or not parseable.
					url = Uri.encode(url, ":/.%");
				}
			}
			else
			{
				url = null;
			}
		}

		return url;
	}



	/**
	 * Update the OK button depending on the content of the input fields. Also clear the status label.
	 */
	public final void updateOkButton()
	{
		// Only the username and password are checked here; the URL is validated later in
		// onOkClick.
		statusText.setVisibility(View.INVISIBLE);
		this.okButton.setEnabled(!TextUtils.isEmpty(this.usernameEdit.getText().toString()) && !TextUtils.isEmpty(this.passwordEdit.getText()));
	}

	@Override
	public void finish()
	{
		// The response is reported exactly once and then cleared, so a second finish() sends
		// nothing.
		if (accountAuthenticatorResponse != null)
		{
			if (resultExtras != null)
			{
				// send the result bundle back if set, otherwise send an error.
				accountAuthenticatorResponse.onResult(resultExtras);
			}
			else
			{
				accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			accountAuthenticatorResponse = null;
		}
		super.finish();
	}

    /**
     * Each result is written to its own log file, which the finally block closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Logger.openLogFile(this, "1-setup2", true);
            Logger.enableFileLogging();
            Logger.setLogLevel(2);
            Logger.info(TAG, "activity result log:");
        } catch (IOException e) {
            Logger.warn(TAG, "couldn't open log file", e);
        }
        try {
            // This request code is never started in this class. Its result names an existing
            // account and may force read-only mode. When the user declines, setup returns to
            // address book selection if address books are known, and otherwise to calendar
            // selection.
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    // This is an existing account. We need to know wether to assume read/write etc ...
                    String name = data.getStringExtra("aname");
                    this.accountName = name;
                    // readOnly becomes true when it was already true, or when "rw" is true or
                    // missing, since the default is true.
                    this.readOnly = this.readOnly || data.getBooleanExtra("rw", true);
                    finishLogin();
                }
                else if (addressBooks != null) {
                    selectAddressBooks();
                }
                else if (addressBooks == null) {
                    selectCalendars();
                }
            }
            else if (requestCode == 2) {
                // A cancelled calendar picker leaves all state unchanged.
                if (resultCode != RESULT_OK) {
                    return;
                }
                // The picker may have edited names and colours, so the lists are replaced with
                // what it returns.
                calendarNames = data.getStringArrayListExtra("names");
                selectedKeys = data.getIntegerArrayListExtra("keys");
                calendarColors = data.getIntegerArrayListExtra("colors");
                updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);
                // The progress dialog is shown again while address book selection and account
                // creation continue.
                showDialog(1);
                selectAddressBooks();
            }
            else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    // The options are replaced only on RESULT_OK, so cancelling the options screen
                    // keeps the current values.
                    this.serverOptions = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
                }
            }
            else if (requestCode == 4) {
                if (resultCode == RESULT_OK) {
                    selectedAddressBooks = new Bundle();

                    ArrayList<String> names = data.getStringArrayListExtra("names");
                    ArrayList<Integer> keys = data.getIntegerArrayListExtra("keys");

                    // Each returned key indexes addressBookUrls and the returned names list. keys
                    // must be non-empty, which the picker's minsel of 1 requires. For example keys
                    // [2, 0] make the book at index 2 name the account.
                    for (Integer k : keys) {
                        String url = (String) addressBookUrls.get(k);
                        selectedAddressBooks.putString(url, names.get(k));
                    }
                    // the first selected address book names the account, as a single one does
                    addressBookUrl = (String) addressBookUrls.get(keys.get(0));
                    addressBookName = names.get(keys.get(0));
                    if (accountName == null) {
                        accountName = addressBookName;
                    }
                    showDialog(1);
                    finishLogin();
                }
                else {
                    // Cancelling goes back to the calendar picker, unless auto-selection had
                    // skipped that picker.
                    if (!Boolean.parseBoolean(getString(Strings.autoSelectCalendars)) || !Boolean.parseBoolean(getString(Strings.autoSelectAddressBooks))) {
                        selectCalendars();
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "Exception", e);
            // The log is read in 64 KiB chunks (64 × 0x400 = 65536 bytes) and posted as a
            // non-anonymous bug report before the activity finishes.
            try {
                // get log files
				InputStream in;
				in = Logger.openLogStream(this, "1-setup2.log");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[64 * 0x400];

				for (int count = in.read(buffer, 0, buffer.length); count > 0; count = in.read(buffer, 0, buffer.length))
				{
					bytes.write(buffer, 0, count);
				}
				in.close();
				BugReport bugReport = new BugReport(this);
				bugReport.setTitle("Log " + "1-setup2.log");
				bugReport.setMessage(bytes.toString());
				bugReport.setAttachLogs(true);
				bugReport.setAnonymous(false);
				bugReport.post();
            }
            catch (FileNotFoundException ee) {
                e.printStackTrace();
            }
            catch (IOException ee) {
                e.printStackTrace();
            }
            finish();
        }
        finally {
            try {
                Logger.closeLogFile();
            }
            catch (IOException e) {
                Logger.warn(TAG, "couldn't close log file", e);
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onRequestContinued tells the account manager that the request is still being handled by
		// this UI.
		this.accountAuthenticatorResponse = (AccountAuthenticatorResponse) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (this.accountAuthenticatorResponse != null)
		{
			this.accountAuthenticatorResponse.onRequestContinued();
		}

		accountManager = AccountManager.get(this);


		// if configured initialize interface fields from the intent's extras
		Intent intent = getIntent();
		// Both URLs start from the intent's "url" extra; a "carddav" default can override
		// carddavUrl below.
		carddavUrl = serverUrl = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		this.newAccount = accountName == null;
		dataUri = intent.getData();


		final Bundle defaults = intent.getBundleExtra("defaults");

		if (defaults != null)
		{
			String label = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(label))
			{
				// render the title with the provider provider_name
				setTitle(getString(Strings.titleWithProvider, label));
			}

			if (defaults.containsKey("carddav"))
			{
				carddavUrl = defaults.getString("carddav");
				if (carddavUrl.startsWith("carddav"))
				{
					carddavUrl = "http" + carddavUrl.substring(7);
				}
			}
		}


		setContentView(LayoutResIds.layoutId);

		statusText = (TextView) findViewById(ViewIds.statusText);

		urlEdit = (EditText) findViewById(ViewIds.urlEdit);
		sslCheckBox = (CheckBox) findViewById(ViewIds.sslCheckBox);
		usernameEdit = (EditText) findViewById(ViewIds.usernameEdit);
		passwordEdit = (PasswordEdit) findViewById(ViewIds.passwordEdit);
		TextView helpText = (TextView) findViewById(ViewIds.helpText);
		if (helpText != null)
		{
			helpText.setMovementMethod(LinkMovementMethod.getInstance());
			helpText.setText(Html.fromHtml(getString(Strings.helpHtml)));
		}
		TextView captionText = (TextView) findViewById(ViewIds.captionText);
		captionText.setText(getString(Strings.usernameCaption));

		// The URL and certificate controls are hidden only when a URL is preset, a provider name
		// is given and "hide_url" is "true".
		if (!TextUtils.isEmpty(serverUrl) && defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")) &&
				Boolean.parseBoolean(defaults.getString("hide_url")))
		{
			// hide the URL input if requested for a named provider
			urlEdit.setVisibility(View.GONE);
			sslCheckBox.setVisibility(View.GONE);
			findViewById(ViewIds.helpText).setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			((Button) findViewById(ViewIds.clientCertButton)).setVisibility(View.GONE);
			findViewById(ViewIds.sslHelpButton).setVisibility(View.GONE);
			findViewById(ViewIds.clientCertRow).setVisibility(View.GONE);

			// check if a sign-up link has been passed
			final TextView signUpLink = (TextView) findViewById(ViewIds.signUpLink);
			final String signUpUrl = intent.getStringExtra("sign_up_link");
			if (signUpLink != null && !TextUtils.isEmpty(signUpUrl))
			{
				signUpLink.setMovementMethod(LinkMovementMethod.getInstance());
				signUpLink.setText(Html.fromHtml(getString(Strings.signUpFormat, defaults.getString("provider_name"), signUpUrl)));
				signUpLink.setVisibility(View.VISIBLE);
			}
		}

		// On first creation only; after recreation onRestoreInstanceState supplies this state
		// instead.
		if (savedInstanceState == null)
		{
			if (!TextUtils.isEmpty(serverUrl))
			{
				URI uri = URI.create(serverUrl);
				// The SSL checkbox follows the preset URL's scheme.
				sslCheckBox.setChecked(uri.getScheme().startsWith("https"));
				urlEdit.setText(serverUrl.toString());

				// An existing account's URL cannot be edited, which matches onOkClick not reading
				// the field for such accounts.
				if (!newAccount)
				{
					// URL IS READONLY
					urlEdit.setEnabled(false);
					sslCheckBox.setEnabled(false);
				}
			}


			// init the service options from the defaults passed by intent
			serverOptions = intent.getBundleExtra("defaults");
			if (serverOptions == null)
			{
				serverOptions = new Bundle();
			}
			// Missing options get defaults while values passed in the "defaults" extra are kept. A
			// legacy "enforce_dtend" value is used for convergence_workaround.
			if (!serverOptions.containsKey("fake_ios_user_agent"))
			{
				serverOptions.putString("fake_ios_user_agent", "false");
			}
			if (!serverOptions.containsKey("preemptive_auth"))
			{
				serverOptions.putString("preemptive_auth", getString(Strings.preemptiveAuthDefault));
			}
			if (!serverOptions.containsKey("convergence_workaround"))
			{
				if (serverOptions.containsKey("enforce_dtend"))
				{
					serverOptions.putString("convergence_workaround", serverOptions.getString("enforce_dtend"));
				}
				else
				{
					serverOptions.putString("convergence_workaround", getString(Strings.convergenceDefault));
				}
			}



			// initialize interface
			username = intent.getStringExtra("username");
			password = intent.getStringExtra("password");

			// now overwrite text if extras has values.
			if (username != null)
			{
				// prefilled username
				usernameEdit.setText(username);

				if (!TextUtils.isEmpty(serverUrl))
				{
					passwordEdit.requestFocus();
					// The username is locked only when a URL and a provider name are both preset.
					if (defaults != null && !TextUtils.isEmpty(defaults.getString("provider_name")))
					{
						// lock username field, if a provider_name has been set
						usernameEdit.setEnabled(false);
					}
				}
			}
			if (password != null)
			{ // prefilled password
				passwordEdit.setText(password);
			}

		}

		if (savedInstanceState == null)
		{
			// Credentials from a stored secret overwrite any username and password extras.
			StoredSecret secret = (StoredSecret) intent.getParcelableExtra("auth_secret");
			if (secret instanceof UserCredentialsSecret)
			{
				UserCredentialsSecret creds = (UserCredentialsSecret) secret;
				creds.init(this);
				this.username = creds.getUsername();
				usernameEdit.setText(username);
				this.password = creds.getPassword();
				passwordEdit.setText(password);

				if (TextUtils.isEmpty(serverUrl))
				{
					urlEdit.requestFocus();
				}
			}
		}

		// The status line is GONE only when the URL input is hidden, so host checking runs only
		// while the URL can be edited. The handler itself is the token of the delayed check.
		if (statusText.getVisibility() != View.GONE)
		{
			// start a delayed check for host availability before the user has finished typing
			handler.postAtTime(delayedUrlCheck, handler, SystemClock.uptimeMillis() + 100);
			urlEdit.addTextChangedListener(new UrlFieldWatcher(this));
		}

		// API level 14 introduced client certificate support
		if (preSdk14AuthenticatorApi)
		{
			clientCertButton = (Button) findViewById(ViewIds.clientCertButton);
			clientCertButton.setVisibility(View.GONE);
			findViewById(ViewIds.sslHelpButton).setVisibility(View.GONE);
			findViewById(ViewIds.clientCertRow).setVisibility(View.GONE);
		}
		else
		{
			// the client certificate picker
			clientCertButton = (Button) findViewById(ViewIds.clientCertButton);
			clientCertButton.setText(TextUtils.isEmpty(certAlias) ? getString(Strings.defaultButtonText) : certAlias);

			sslHelpButton = (ImageButton) findViewById(ViewIds.sslHelpButton);
			// The help button is enabled only once a certificate alias is set.
			sslHelpButton.setEnabled(!TextUtils.isEmpty(certAlias));
			sslHelpButton.setOnClickListener(new DropCredentialsListener(this));
		}

		okButton = findViewById(ViewIds.okButton);
		// OK starts enabled only when both the username and password are filled; the watchers keep
		// it updated afterwards.
		okButton.setEnabled(!(TextUtils.isEmpty(usernameEdit.getText().toString()) || TextUtils.isEmpty(passwordEdit.getText())));
		usernameEdit.addTextChangedListener(credentialsWatcher);
		passwordEdit.addTextWatcher(credentialsWatcher);


		// When the URL, username and password are all preset, the OK click is posted so it runs
		// after onCreate returns.
		if (savedInstanceState == null && !TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
		{
			handler.post(new OkClickRunnable(this));
		}

	}

    /**
     * Created at construction, before onCreate registers it on both input fields.
     */
    private final TextWatcher credentialsWatcher = new CredentialsWatcher(this);


    Runnable delayedUrlCheck = new HostLookupTask(this);

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder b;
		switch (id)
		{

		// Cancelling the progress dialog goes to CancelListener.
		case 1: // progress
			final ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(Strings.progressMessage));
			p.setIndeterminate(true);
			p.setCancelable(true);
			p.setOnCancelListener(new CancelListener(this));
			break;
		// These four errors share one layout and differ only by the getDialogMessage text. The
		// neutral button offers to send the log.
		case 3: // authentication failed
		case 4: // connection error
		case 2: // protocol error
		case 6: // invalid url
			b = new AlertDialog.Builder(this);
			dialog = b.setTitle(getString(Strings.errorTitle))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getDialogMessage(id))
					.setPositiveButton(android.R.string.ok, new NoOpDialogListener(this))
					.setNeutralButton(Strings.buttonNeutral, new SendLogClickListener(this))
					.create();
			break;
		case 7: // iCloud warning
			// create icloud warning message with clickable link
			TextView message = new TextView(this);
			message.setText(Html.fromHtml(getDialogMessage(id)));
			message.setMovementMethod(LinkMovementMethod.getInstance());
			// manually set padding
			int padding = (int) (8 * this.getResources().getDisplayMetrics().density);
			message.setPadding(padding, padding, padding, padding);
			dialog = new AlertDialog.Builder(this).setTitle(getString(Strings.errorTitle)).setIcon(android.R.drawable.ic_dialog_alert).setView(message)
					.setPositiveButton(android.R.string.ok, new NoOpDialogListener(this))
                    .setNeutralButton(Strings.buttonNeutral, new SendLogClickListener(this)).create();
			break;
		case 5: // certificate error

			// The fallback text is used when no server certificate was captured.
			String fingerprint = "Could not retrieve certificate.";
			if (serverCertificate != null)
			{
				fingerprint = getCertificateFingerprint(serverCertificate);
				if (fingerprint != null)
				{
					fingerprint = getString(Strings.certSubjectLabel) + getCommonName(serverCertificate.getSubjectX500Principal()) + "\n\n" +
							getString(Strings.certIssuerLabel) + getCommonName(serverCertificate.getIssuerX500Principal()) + "\n\n" +
							getString(Strings.certFingerprintLabel) + fingerprint;
				}
				else
				{
					fingerprint = "";
				}
			}

			b = new AlertDialog.Builder(this);
			// "Yes" goes to RetryCertDialogListener and "no" just closes the dialog. Ids not
			// listed here return null.
			dialog = b.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(Strings.certErrorTitle))
					.setMessage(getString(Strings.certErrorMessage) + fingerprint).setPositiveButton(android.R.string.yes, new RetryCertDialogListener(this))
					.setNegativeButton(android.R.string.no, new NoOpDialogListener(this)).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuResIds.setupMenu, menu);
		return true;
	}

	/**
	 * Verify the entered data and create an account for it.
	 * 
	 * @param view
	 *            The button next to the edit texts.
	 */
	public void onOkClick(View view)
	{
		// New accounts read the URL and username from the fields and reset accountName. Existing
		// accounts keep the URL and username they were opened with.
		if (this.newAccount)
		{
			this.accountName = null;
			String url = getNormalizedUrl();

			if (url == null)
			{
				Logger.error(TAG, "invalid url: " + url);
				showDialog(6);
				return;
			}
			this.serverUrl = url;
			this.username = this.usernameEdit.getText().toString().trim();
		}

		// The password is always taken from the field, even for existing accounts.
		this.password = this.passwordEdit.getText();
		if (!TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(this.serverUrl))
		{
			showDialog(1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// On API 14 and later the intent must carry a data URI, because its text and
				// fragment are read here. The "realm" fragment parameter is passed into the
				// secret.
				dataUri = getIntent().getData();
                if (dataUri.toString().startsWith("password:"))
                {
					secret = new UserCredentialsSecret(this, username, password, new org.dmfs.uri.FragmentParams(dataUri.getFragment()).get("realm"));
				}
				else
				{
					secret = new ClientCertSecret(this, username, password, certAlias, new org.dmfs.uri.FragmentParams(dataUri.getFragment()).get("realm"));
				}
			}
			else
			{
				// Older platforms always use a password secret built from a fixed "password:" URI.
				dataUri = Uri.parse("password:");
				secret = new UserCredentialsSecret(this, username, password, new org.dmfs.uri.FragmentParams(dataUri.getFragment()).get("realm"));
			}

            // Connections to this calendar host always send the fake user agent, whatever the
            // option was set to.
            if (serverUrl.contains("https://calendar.apple.com")) {
                serverOptions.putString("fake_ios_user_agent", "true");
            }

			// use the server url if no CardDAV url has been preset
			final Bundle defaults = getIntent().getBundleExtra("defaults");
			if (defaults == null || !defaults.containsKey("carddav"))
			{
				carddavUrl = serverUrl;
			}
			// The proxy is resolved from the current options before the worker thread starts, so
			// option changes made after this point are not used by it.
			proxy = getProxyHost(this, serverOptions);
			this.verifyCredentials(serverUrl, this.username, this.password);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == ViewIds.optionsMenuItem) {
			// open the setup options
	        Intent i = new Intent(this, SetupOptionsActivity.class);
	        i.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", this.serverOptions);
	        startActivityForResult(i, 3);
		}
		else if(item.getItemId() == ViewIds.infoMenuItem){
			// Builds and shows an about dialog from the "about.html" asset.
			org.dmfs.android.info.InfoDialog b = new org.dmfs.android.info.InfoDialog(this);
			b.init();
			b.addContent(org.dmfs.android.info.AssetContent.fromAsset("about.html"));
			b.setTitle(org.dmfs.android.info.ResourceContent.fromResource(Strings.aboutLabel));
			b.show();
		}
        else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@SuppressLint("NewApi")
	public void onPickClientCert(View view)
	{
		// The host and port are only hints for the system picker. The port is -1 when the URL has
		// none or is invalid, and the previous alias is cleared before picking.
		String host = null;
		int port = -1;
		certAlias = null;

		String url = getNormalizedUrl();
		if (url != null)
		{
			Uri uri = Uri.parse(url);
			host = uri.getHost();
			port = uri.getPort();
		}

		KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasListener(this), new String[] {"RSA", "DSA"},
			null, host, port, null);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The keys mirror onSaveInstanceState. A missing options bundle is replaced with an empty
		// one so that later getString calls do not hit null.
		this.serverOptions = savedInstanceState.getBundle("_options");
		if (this.serverOptions == null)
		{
			this.serverOptions = new Bundle();
		}
		this.calendarUrls = savedInstanceState.getStringArrayList("_urls");
		this.addressBookUrls = savedInstanceState.getStringArrayList("_aburls");
		this.calendarNames = savedInstanceState.getStringArrayList("_names");
		this.calendarColors = savedInstanceState.getIntegerArrayList("_colors");
		this.calendarSummaries = savedInstanceState.getStringArrayList("_descriptions");
		this.selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		this.username = savedInstanceState.getString("_user");
		this.password = savedInstanceState.getString("_pass");
		this.serverUrl = savedInstanceState.getString("murl");
		this.addressBookUrl = savedInstanceState.getString("maburl");
		this.caldavData = savedInstanceState.getParcelableArrayList("_caldata");
		this.updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		this.addressBooks = savedInstanceState.getBundle("_addressbooks");
		this.certAlias = savedInstanceState.getString("_alias");
		this.accountName = savedInstanceState.getString("_accountname");
		this.dataUri = (Uri) savedInstanceState.getParcelable("_authtokentype");
		this.authToken = (AuthToken) savedInstanceState.getParcelable("_authtoken");
		this.noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		// Unparcelled secrets and tokens need init(this) again before use.
		if (this.authToken != null)
		{
			this.authToken.init(this);
		}
		this.secret = (StoredSecret) savedInstanceState.getParcelable("_secret");
		if (this.secret != null)
		{
			this.secret.init(this);
		}

		// read pinned certificate
		String encodedCertificate = savedInstanceState.getString("_cert");
		// The certificate is stored in encoded string form under "_cert"; see onSaveInstanceState.
		this.pinnedCertificate = CertificateUtils.decodeCertificate(encodedCertificate);

	}


	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		outState.putBundle("_options", this.serverOptions);
		outState.putStringArrayList("_urls", this.calendarUrls);
		outState.putStringArrayList("_aburls", this.addressBookUrls);
		outState.putStringArrayList("_names", this.calendarNames);
		outState.putIntegerArrayList("_colors", this.calendarColors);
		outState.putStringArrayList("_descriptions", this.calendarSummaries);
		outState.putIntegerArrayList("_selected", this.selectedKeys);
		outState.putString("murl", this.serverUrl);
        outState.putBundle("absbundle", selectedAddressBooks);
		outState.putString("maburl", this.addressBookUrl);
		
		outState.putString("_user", this.username);
		outState.putString("_pass", this.password);
		outState.putString("_accountname", this.accountName);
		// putParcelableArrayList needs an ArrayList, so caldavData is copied into one and saved as
		// null when absent.
		outState.putParcelableArrayList("_caldata", this.caldavData == null ? null : new ArrayList<AbstractCalendarResource>(this.caldavData));
		outState.putString("_alias", this.certAlias);
		outState.putParcelable("_authtokentype", this.dataUri);
		outState.putParcelable("_authtoken", this.authToken);
		outState.putBoolean("_noHostVerification", this.noHostVerification);
		outState.putParcelable("_secret", this.secret);
		outState.putBoolean("_update_color_or_names", this.updateColorOrName);
		outState.putBundle("_addressbooks", this.addressBooks);

		// The certificate is written only when pinned, so "_cert" is missing from the bundle
		// otherwise.
		if (this.pinnedCertificate != null)
		{
			String encodedCertificate = CertificateUtils.encodeCertificate(this.pinnedCertificate);
			outState.putString("_cert", encodedCertificate);
		}
	}


}
