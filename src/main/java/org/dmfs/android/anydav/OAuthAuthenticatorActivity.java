package org.dmfs.android.anydav;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.dmfs.android.authenticator.OAuth2;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.info.AssetContent;
import org.dmfs.android.info.InfoDialog;
import org.dmfs.android.info.ResourceContent;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.bugNotifications.BugReport;
import org.dmfs.dav.CalDavClient;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.dmfs.logging.Logger;
import org.dmfs.oauth2.OAuth2Provider;
import org.dmfs.oauth2.errors.OAuth2ProtocolException;
import org.dmfs.oauth2.errors.OAuth2ResponseException;
import org.dmfs.security.CertificateUtils;
import org.dmfs.sync.SyncSettings;

/**
 * Account authenticator that runs an OAuth2 login in a WebView, lets the user pick calendars and
 * an address book, and then creates a new account or updates the password of an existing one.
 */
public class OAuthAuthenticatorActivity extends AccountAuthenticatorActivity
{
	/**
	 * Tag for the log.
	 */
	private final static String TAG = "org.dmfs.caldav.autheticator.AuthenticatorActivity";

	/**
	 * The default color palette in ARGB.
	 */
	public final static int[] colorPalette = { 0xffc00000, 0xff00c000, 0xff0000c0, 0xffc0c000, 0xff00c0c0, 0xffc000c0, 0xff804000, 0xff008040, 0xff400080,
			0xff800040, 0xff408000, 0xff004080, 0xff800000, 0xff008000, 0xff000080, 0xff808000, 0xff800080, 0xff008080, 0xffff0000, 0xff00ff00,
			0xff0000ff, 0xffff8000, 0xff80ff00, 0xff8000ff, 0xffff0080, 0xff00ff80, 0xff0080ff };

	/**
	 * Regular expression to check for IP addresses.
	 */
	private final static Pattern ipAddressPattern = Pattern.compile("((://)?)0*([0-9]+\\.)0*([0-9]\\.)0*([0-9]\\.)0*([0-9])");

	/**
	 * Regular expression to match mailto URIs.
	 */
	static final Pattern mailtoPattern = Pattern.compile("mailto:(.*)");

	/**
	 * The current worker thread.
	 */
	Thread workerThread = null;

	/**
	 * Handler for calling something on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Account manager responsible fot our accounts.
	 */
	private AccountManager accountManager;

	/**
	 * Flag indicating whether the account is new.
	 */
	boolean isNewAccount;

	/**
	 * The name of the new account.
	 */
	String accountName;

	/**
	 * Flag indicating whether the account is read only.
	 */
	private boolean readOnly = false;

	/**
	 * The URL of the server.
	 */
	String serverUrl;

	/**
	 * Username for authentication.
	 */
	private String username;

	/**
	 * The alias of the account.
	 */
	private String alias;

	/**
	 * A flag indicating whether calendar colors and names may be synced from the server.
	 */
	private boolean updateColorOrName = true;

	/**
	 * A valid server certificate.
	 */
	X509Certificate certificate = null;

	/**
	 * A retrieved server certificate.
	 */
	X509Certificate retrievedCertificate;
	/**
	 * Whether to skip the check that the certificate host name matches the account host name.
	 */
	boolean noHostVerification = false;

	/**
	 * A list containing the names of the calendars provided by the server.
	 */
	ArrayList calendarNames = new ArrayList();

	/**
	 * A list containing the URLs of the calendars provided by the server.
	 */
	ArrayList urls = new ArrayList();

	/**
	 * A list containing the URLs of the address books provided by the server.
	 */
	private ArrayList addressBookUrls = new ArrayList();

	/**
	 * A list containing the summary texts of the calendars provided by the server.
	 */
	ArrayList summaries = new ArrayList();

	/**
	 * The indices of the selected calendars.
	 */
	ArrayList selectedKeys = new ArrayList();

	/**
	 * The colors of the calendars provided by the server.
	 */
	ArrayList colors = new ArrayList();

	/**
	 * The default options settings.
	 */
	Bundle options;

	/**
	 * The calendar data provided by the server.
	 */
	List<AbstractCalendarResource> calendarData;

	/**
	 * The address books provided by the server, mapping URLs to names.
	 */
	Bundle addressBooks;

	/**
	 * The URL of the new address book account.
	 */
	private String addressBookUrl;

	/**
	 * The URL of the carddav server.
	 */
	String carddavUrl;

	/**
	 * The URL the OAuth2 provider redirects to when the login is done.
	 */
	String redirectUrl;

	/**
	 * A pending message to display.
	 */
	String pendingMessage = null;
	/**
	 * Used as the prefix when the chosen account name already exists.
	 */
	private String providerName;
	Uri authTokenType;
	/**
	 * Its string form is stored as the account password.
	 */
	OAuth2Secret secret;
	private OAuth2AuthToken authToken;
	private WebView webView;
	OAuth2Provider oAuth2;

	/**
	 * Converts a map of strings to a {@link Bundle}.
	 * 
	 * @param map
	 *            the map to convert, may be <code>null</code>.
	 * @return a {@link Bundle} containing all entries of the map or <code>null</code> if the map is <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	static Bundle toBundle(Map map)
	{
		// Every key and value must be a String, or the casts throw ClassCastException.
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
	 * Returns the SHA1 fingerprint of a certificate.
	 * 
	 * @param pCertificate
	 *            the certificate.
	 * @return the fingerprint as colon separated hex string or an empty string if it couldn't be calculated.
	 */
	private static String getCertificateFingerprint(X509Certificate pCertificate)
	{
		String result = "";
		try
		{
			// Gives colon-separated hex, e.g. "AB:12:...". Any failure, including an encoding
			// error, yields "".
			result = CertificateUtils.toHexString(":", CertificateUtils.digest("SHA1", pCertificate.getEncoded()));
		}
		catch (Exception e)
		{
			// no fingerprint available
		}
		return result;
	}

	/**
	 * Converts a X500 principal to a plain common name.
	 * 
	 * @param pPrincipal
	 *            the X500 principal.
	 * @return the plain common name.
	 */
	private static String getCommonName(X500Principal pPrincipal)
	{
		// Splits on every comma and matches only the three listed spellings of "CN=". Several CN
		// parts are joined with no separator, e.g. "CN=a,OU=x,CN=b" gives "ab".
		String[] chunks = pPrincipal.getName().split(",");
		String result = "";
		for (String chunk : chunks)
		{
			if (chunk.startsWith("CN=") || chunk.startsWith("cn=") || chunk.startsWith("Cn="))
			{
				result += chunk.substring(3);
			}
		}
		return result;
	}

	/**
	 * Finishes the account creation. This method will reassure that the selected account name is unique.
	 */
	final void finishLogin()
	{
		Logger.debug(TAG, "finishLogin()");

		boolean hasTasks = org.dmfs.caldav.authenticator.AuthenticatorActivity.isTasksEnabled(this);
		boolean hasCalendarSync = org.dmfs.caldav.authenticator.AuthenticatorActivity.isCalendarEnabled(this);
		boolean hasContacts = AuthenticatorActivity.readBooleanSetting(this);

		String tasksAuthority = (hasTasks ? org.dmfs.caldav.authenticator.AuthenticatorActivity.getTasksAuthority(this) : null);

		// check if the name of a new account is unique

		boolean nameChanged = false;

		Account[] accounts = accountManager.getAccountsByType(getString(StringIds.accountType));
		for (Account account : accounts)
		{
			if (isNewAccount && account.name.equals(accountName))
			{
				nameChanged = true;
				break;
			}
		}

		// A clashing name is prefixed with the provider name once, e.g. "Work" becomes "Provider
		// (Work)". Such an account gets no SyncSetupTask, calendar sync is marked not syncable
		// (0), and no long-term periodic calendar sync is added.
		if (nameChanged)
		{
			accountName = providerName + " (" + accountName + ")";
		}

		Account account = new Account(accountName, getString(StringIds.accountType));

		Logger.debug(TAG, "account created");

		if (isNewAccount)
		{
			Bundle userData = new Bundle();

			Logger.debug(TAG, "add account ");

			accountManager.addAccountExplicitly(account, secret.toString(), userData);

			ContentValues values = new ContentValues();
			values.put(ContactsContract.Settings.ACCOUNT_NAME, accountName);
			values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
			values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			values.put(ContactsContract.Settings.SHOULD_SYNC, 1);
			getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);

			// urls must hold at least one entry when a new account is added; the first one becomes
			// the account URL.
			accountManager.setUserData(account, "URL", (String) urls.get(0));

			// Boolean.parseBoolean gives false for null and for anything other than "true" (any
			// case), so a missing option counts as off.
			accountManager.setUserData(account, "fake_user_agent", Boolean.parseBoolean(options.getString("fake_ios_user_agent")) ? "iOS/5.0.1 (9A405) dataaccessd/1.0" : "");
			accountManager.setUserData(account, "HOST", serverUrl);
			if (Boolean.parseBoolean(options.getString("preemptive_auth")))
			{
				// PREEMPTIVEAUTH is only ever written as "true" here; its absence means off.
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			if (Boolean.parseBoolean(options.getString("convergence_workaround")))
			{
				accountManager.setUserData(account, "enforce_dtend", "true");
			}

			accountManager.setUserData(account, "VERSION", "1");
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));

			if (certificate != null)
			{
				String pem = CertificateUtils.encodeCertificate(certificate);
				accountManager.setUserData(account, "CERT", pem);
			}

			accountManager.setUserData(account, "PERIODICSYNC", "true");
			accountManager.setUserData(account, "long_term_sync", "true");
			accountManager.setUserData(account, "long_term_sync_interval", getString(StringIds.longTermSyncInterval));

			accountManager.setUserData(account, "SYNCRANGEPAST", getString(StringIds.syncRangePast));
			accountManager.setUserData(account, "SYNCRANGEFUTURE", getString(StringIds.syncRangeFuture));

			accountManager.setUserData(account, "long_term_sync_range_past", getString(StringIds.longTermSyncRangePast));
			accountManager.setUserData(account, "long_term_sync_range_future", getString(StringIds.longTermSyncRangeFuture));

			accountManager.setUserData(account, "authtoken_type", authTokenType.toString());
			accountManager.setUserData(account, "no_hostname_verification", Boolean.toString(noHostVerification));
			// sync_color_and_name is written only as "false", when either the user edited colors
			// or names or the resource disables it.
			if (!updateColorOrName || !Boolean.parseBoolean(getString(StringIds.syncColorAndName)))
			{
				accountManager.setUserData(account, "sync_color_and_name", "false");
			}
			accountManager.setUserData(account, "sync_attendees", getString(StringIds.syncAttendees));
			accountManager.setUserData(account, "address_book_url", addressBookUrl);

			accountManager.setUserData(account, "USER", username);
			accountManager.setUserData(account, "RO", Boolean.toString(readOnly));
			accountManager.setUserData(account, "SYNCINTERVAL", getString(StringIds.syncInterval));
			
			accountManager.setUserData(account, "sync_im", "true");
			accountManager.setUserData(account, "sync_relations", "true");
			accountManager.setUserData(account, "socket_timeout", getString(StringIds.socketTimeout));
			accountManager.setUserData(account, "sync_phonetic_names", "true");			
			accountManager.setUserData(account, "group_type", getString(StringIds.groupType));

			if (certificate != null)
			{
				String pem = CertificateUtils.encodeCertificate(certificate);
				accountManager.setUserData(account, "CERT", pem);
			}

			// if preemptive auth is enabled by default, put that in
			if ("true".equals(getString(StringIds.preemptiveAuth)))
			{
				accountManager.setUserData(account, "PREEMPTIVEAUTH", "true");
			}
			Logger.debug(TAG, "add account");
			accountManager.setPassword(account, secret.toString());

			if (!nameChanged)
			{
				// The sync setup task runs only for new accounts whose name did not clash.
				new CalendarSetupTask(this, this).execute();
			}			
		}
		else
		{
			// For an existing account only the stored password is replaced; user data and the name
			// stay as they are.
			accountManager.setPassword(account, secret.toString());
		}

		// setIsSyncable takes 1 for syncable, 0 for not syncable and -1 for unknown. Contacts sync
		// is not affected by a renamed account; calendar sync is.
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", hasCalendarSync && !nameChanged);
		ContentResolver.setIsSyncable(account, "com.android.calendar", hasCalendarSync ? (nameChanged ? 0 : 1) : -1);
		if (hasTasks)
		{
			ContentResolver.setSyncAutomatically(account, tasksAuthority, hasTasks && !nameChanged);
			ContentResolver.setIsSyncable(account, tasksAuthority, hasTasks ? (nameChanged ? 0 : 1) : -1);
		}
		ContentResolver.setSyncAutomatically(account, "com.android.contacts", hasContacts);
		ContentResolver.setIsSyncable(account, "com.android.contacts", hasContacts ? 1 : -1);

		Logger.debug(TAG, "set sync auto");

		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getString(StringIds.accountType));

		Bundle syncExtras = new Bundle();
		// The interval resources must parse as a long, or Long.valueOf throws
		// NumberFormatException.
		SyncSettings.apply(account, Long.valueOf(getString(StringIds.syncInterval)), syncExtras);

		if (hasCalendarSync && !nameChanged)
		{
			syncExtras.putString("sync_window", "long_term");
			SyncSettings.apply(account, Long.valueOf(getString(StringIds.longTermSyncInterval)), syncExtras, "com.android.calendar");
		}

		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);

		Toast.makeText(this, getString(StringIds.accountCreated), Toast.LENGTH_LONG).show();

		Logger.debug(TAG, "finish");
		NextStepsActivity.start(this, getString(StringIds.nextStepsTitle),
			getString(StringIds.nextStepsMessage, getString(StringIds.appName), org.dmfs.carddav.authenticator.AuthenticatorActivity.getContactsLabel(this, account)),
			account);

		finish();
	}

	final void selectCalendars()
	{
		// calendarData must be set. An empty list leaves the flow where it is.
		if (calendarData.size() > 0)
		{
			// Both flags must be true to skip the picker.
			if (Boolean.parseBoolean(getString(StringIds.selectAllCalendars)) && Boolean.parseBoolean(getString(StringIds.skipCalendarSelection)))
			{
				// select all calendars without asking the user

				selectedKeys.clear();
				for (int i = 0; i < calendarNames.size(); ++i)
				{
					// Keys are indices into calendarNames, e.g. three calendars give [0, 1, 2].
					selectedKeys.add(i);
				}

				selectAddressBooks();
			}
			else
			{
				// Closes the progress dialog before the picker appears.
				removeDialog(1);
				Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
				intent.putExtra("title", getString(StringIds.selectCalendarsTitle));
				intent.putExtra("back", getString(StringIds.backButton));
				intent.putExtra("next", Boolean.parseBoolean(getString(StringIds.finishAfterCalendars)) ? getString(StringIds.finishButton) : getString(StringIds.nextButton));
				intent.putExtra("multiselect", true);
				intent.putExtra("allowmodify", true);
				intent.putExtra("editcolor", true);
				intent.putExtra("showsummary", true);
				intent.putExtra("showcolors", true);
				intent.putExtra("minsel", 1);
				intent.putExtra("select_all", Boolean.parseBoolean(getString(StringIds.selectAllCalendars)));

				intent.putStringArrayListExtra("names", calendarNames);
				intent.putIntegerArrayListExtra("keys", selectedKeys);
				intent.putIntegerArrayListExtra("colors", colors);
				intent.putStringArrayListExtra("summaries", summaries);

				startActivityForResult(intent, 2);
			}
		}
	}

	private void selectAddressBooks()
	{
		// Only more than one address book opens the picker. Zero or one goes straight to
		// finishLogin. addressBooks must not be null here.
		if (addressBooks.size() > 1)
		{
			// ask which address book to use

			removeDialog(1);
			Intent intent = new Intent(getBaseContext(), MultiselectActivity.class);
			intent.putExtra("title", getString(StringIds.selectAddressBookTitle));
			intent.putExtra("back", getString(StringIds.backButton));
			intent.putExtra("next", "");
			intent.putExtra("multiselect", false);
			intent.putExtra("allowmodify", false);
			intent.putExtra("editcolor", false);
			intent.putExtra("showsummary", true);
			intent.putExtra("showcolors", false);
			intent.putExtra("minsel", 1);

			ArrayList<String> abNames = new ArrayList<String>();

			addressBookUrls.clear();
			summaries.clear();

			// Names, summaries and URLs are filled in the same iteration, so the picker's index i
			// refers to addressBookUrls.get(i). This overwrites the calendar summaries.
			for (String key : addressBooks.keySet())
			{
				abNames.add(addressBooks.getString(key));
				try
				{
					summaries.add(new URI(key).getPath());
				}
				catch (URISyntaxException e)
				{
					summaries.add(key);
				}
				addressBookUrls.add(key);
			}

			intent.putStringArrayListExtra("names", abNames);
			intent.putStringArrayListExtra("summaries", summaries);

			startActivityForResult(intent, 4);
		}
		else
		{
			// only one address book --> just use it

			if (addressBookUrl == null)
			{
				// With exactly one key this picks it. With an empty bundle, toArray fills the
				// supplied one-element array with a null, so addressBookUrl stays null. A URL that
				// is already set, e.g. after a restore, is kept.
				addressBookUrl = addressBooks.keySet().toArray(new String[1])[0];
			}

			if (accountName == null)
			{
				accountName = addressBooks.getString(addressBookUrl);
			}

			finishLogin();
		}
	}

	/**
	 * Shows the server error dialog.
	 */
	void showServerError()
	{
		removeDialog(1);
		showDialog(4);
	}

	/**
	 * Shows the connection error dialog.
	 */
	void showConnectionError()
	{
		try
		{
			removeDialog(1);
			showDialog(2);
		}
		catch (Exception e)
		{
			// the dialog can't be shown
		}
	}

	/**
	 * Handles a failed authentication. Existing accounts are updated anyway, for new accounts an error dialog is shown.
	 */
	void handleUnauthorized()
	{
		try
		{
			removeDialog(1);
			Logger.debug(TAG, "unauthorized");
			if (!isNewAccount)
			{
				// Existing accounts still have their password updated after a failed
				// authentication.
				finishLogin();
			}
			else
			{
				showDialog(3);
			}
		}
		catch (Exception e)
		{
			// the dialog can't be shown
		}
	}

	/**
	 * Shows the dialog to accept an untrusted certificate.
	 */
	void showCertificateDialog()
	{
		removeDialog(1);
		// The activity caches a dialog after it is first created. Removing id 5 first makes
		// onCreateDialog build it again with the current retrievedCertificate.
		removeDialog(5);
		showDialog(5);
	}

	static void showAuthFailed(OAuthAuthenticatorActivity activity)
	{
		activity.handleUnauthorized();
	}

	static void showCertificateError(OAuthAuthenticatorActivity activity)
	{
		activity.showCertificateDialog();
	}

	static void showDiscoveryError(OAuthAuthenticatorActivity activity)
	{
		activity.showConnectionError();
	}

	static void finishDiscovery(OAuthAuthenticatorActivity activity)
	{
		activity.showServerError();
	}

	/**
	 * Starts the CalDAV discovery for a server.
	 * 
	 * @param pUrl
	 *            The url of the server.
	 */
	public final void startCalDavSetup(String pUrl)
	{
		// The field is overwritten; a running earlier thread is not stopped here.
		workerThread = new CalendarDiscoveryThread(this, pUrl);
		workerThread.start();
	}

	/**
	 * Returns whether the DAV server passed as DavClient provides the calendar path configured in the resources.
	 * 
	 * @param pDavClient
	 *            The DavClient instance.
	 * @return true if the DAV server is ok.
	 */
	public final boolean checkDavResponse(CalDavClient pDavClient) throws IOException, DavException, AuthorizationException
	{
		String dCalendarUrl = getString(StringIds.calendarCheckPath);
		// Short-circuit order: an empty check path accepts any server. Otherwise the calendar home
		// is tried directly, then again only after a successful principal discovery.
		return TextUtils.isEmpty(dCalendarUrl) || // 
				(pDavClient.resolveMountpoint(dCalendarUrl) != null) || // 
				(pDavClient.detectDavServer() && // 
				(pDavClient.resolveMountpoint(dCalendarUrl) != null));
	}

	/**
	 * Starts the CardDAV discovery for a server.
	 * 
	 * @param pUrl
	 *            The url of the server
	 */
	public final void startCardDavSetup(String pUrl)
	{
		workerThread = new CardDavDiscoveryThread(this, pUrl);
		workerThread.start();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			// The log file is opened for every result and always closed in the finally block.
			Logger.openLogFile(this, "1-setup2", true);
			Logger.enableFileLogging();
			Logger.setLogLevel(2);
			Logger.debug(TAG, "activity result log:");
		}
		catch (IOException e1)
		{
			Logger.error(TAG, "couldn't open log file", e1);
		}
		try
		{
			if (requestCode == 1) // LOGIN REQ
			{
				if (resultCode == RESULT_OK)
				{
					// set account name and access mode
					accountName = data.getStringExtra("aname");
					// readOnly is sticky: once true it stays true for this setup. A missing "rw"
					// extra counts as true and so also makes the account read only.
					readOnly = readOnly || data.getBooleanExtra("rw", true);

					finishLogin();
				}
				else if (addressBooks != null && addressBooks.size() > 1)
				{
					// back button in account setup dialog pressed, select address book again
					selectAddressBooks();
				}
				else if (addressBooks == null)
				{
					// back button in account setup dialog pressed, select calendar again
					selectCalendars();
				}
			}
			else if (requestCode == 2)
			{

				if (resultCode == RESULT_OK)
				{
					// calendars selected, continue with the address books
					calendarNames = data.getStringArrayListExtra("names");
					selectedKeys = data.getIntegerArrayListExtra("keys");
					colors = data.getIntegerArrayListExtra("colors");
					// If the user edited a color or name in the picker, the server's colors and
					// names must not overwrite them. finishLogin then stores sync_color_and_name
					// as false.
					updateColorOrName = !data.getBooleanExtra("changed_color_or_name", false);

					// The progress dialog stays up until selectAddressBooks opens the picker or
					// finishLogin finishes the activity.
					showDialog(1);
					selectAddressBooks();
				}
			}
			else if (requestCode == 4 && resultCode == RESULT_OK)
			{
				// address book selected: it names the account unless the server gave a name
				addressBookUrl = (String) addressBookUrls.get(data.getIntegerArrayListExtra("keys").get(0));
				if (accountName == null)
				{
					accountName = addressBooks.getString(addressBookUrl);
				}
				finishLogin();
			}
			else if (requestCode == 3 && resultCode == RESULT_OK)
			{
				// options changed
				options = data.getBundleExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES");
			}
		}
		catch (Exception e)
		{
			Logger.logException(TAG, "Exception", e);
			try
			{
				// Open the file
				InputStream fstream = Logger.openLogStream(this, "1-setup2.log");
				ByteArrayOutputStream logcontent = new ByteArrayOutputStream();
				byte[] buf = new byte[65536];
				// Reads in 64 KiB chunks until read returns -1 at the end of the stream (or 0).
				int len = fstream.read(buf, 0, buf.length);
				while (len > 0)
				{
					logcontent.write(buf, 0, len);
					len = fstream.read(buf, 0, buf.length);
				}
				fstream.close();

				BugReport bugReport = new BugReport(this);
				bugReport.setTitle("Log " + "1-setup2.log");
				bugReport.setMessage(logcontent.toString());
				bugReport.setAttachLogs(true);
				bugReport.post();
			}
			catch (FileNotFoundException nf)
			{
				// Both handlers print the original exception e, not the one from reading the log.
				e.printStackTrace();
			}
			catch (IOException ioe)
			{
				e.printStackTrace();
			}
			// Any exception while handling a result posts the setup log as a bug report and ends
			// setup without a result.
			finish();
		}
		finally
		{
			try
			{
				Logger.closeLogFile();
			}
			catch (IOException e)
			{
				Logger.error(TAG, "couldn't close log file", e);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.get(this);

		final Intent intent = getIntent();
		
		serverUrl = intent.getStringExtra("url");
		accountName = intent.getStringExtra("accountname");
		// A new account is created exactly when no "accountname" extra is given.
		isNewAccount = accountName == null;

		// The intent's data Uri selects the OAuth2 provider and is stored as the account's
		// authtoken_type.
		authTokenType = intent.getData();

		Bundle defaults = intent.getBundleExtra("defaults");

		if (defaults != null)
		{
			String name = defaults.getString("provider_name");
			if (!TextUtils.isEmpty(name))
			{
				providerName = name;
				setTitle(getString(StringIds.titleWithProvider, name));
			}

			if (defaults.containsKey("carddav"))
			{
				carddavUrl = defaults.getString("carddav");
				if (carddavUrl.startsWith("carddav"))
				{
					// carddav URI without s means non-TLS, change it to http
					carddavUrl = "http" + carddavUrl.substring(7);
				}
			}
		}
		if (providerName == null)
		{
			providerName = getString(StringIds.appName);
		}
		if (carddavUrl == null)
		{
			carddavUrl = serverUrl;
		}
		// Clearing WebView cookies makes the provider's login page start without an earlier
		// session.
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();
		
		webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);        
        
        try
        {
			oAuth2 = new OAuth2(this, authTokenType).createSession();
			
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		if (oAuth2 == null)
		{
			Toast.makeText(this, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		redirectUrl = oAuth2.getRedirectUrl();
		
		String login = null;
		try
		{
			// With a null argument, authorize yields the URL loaded as the login page.
			login = oAuth2.authorize(null);
		}
		catch (OAuth2ProtocolException | OAuth2ResponseException | IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
        
		webView.setWebViewClient(new OAuthWebViewClient(this));
		webView.loadUrl(login);
		
		// initialize the default options
		if (savedInstanceState == null)
		{
			options = intent.getBundleExtra("defaults");
			if (options == null)
				options = new Bundle();
			if (!options.containsKey("fake_ios_user_agent"))
				options.putString("fake_ios_user_agent", "false");
			if (!options.containsKey("preemptive_auth"))
				options.putString("preemptive_auth", getString(StringIds.preemptiveAuth));
			// convergence_workaround is taken from "enforce_dtend" if present, otherwise from the
			// resource default.
			if (!options.containsKey("convergence_workaround"))
				if (options.containsKey("enforce_dtend"))
					options.putString("convergence_workaround", options.getString("enforce_dtend"));
				else
					options.putString("convergence_workaround", getString(StringIds.convergenceWorkaround));
			username = intent.getStringExtra("username");
		}
		
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// Dialog ids: 1 progress, 5 certificate, 2 connection error, 3 authentication error, 4
			// server error, 6 unknown error. The progress dialog cannot be cancelled by the user.
			case 1:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(StringIds.progressMessage));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;

			case 5:
				String certInfo = "";
				if (retrievedCertificate != null)
				{
					X509Certificate c = retrievedCertificate;

					if (c != null)
					{
						certInfo += getString(StringIds.certificateSubject) + getCommonName(c.getSubjectX500Principal()) + //
								"\n\n" + getString(StringIds.certificateIssuer) + getCommonName(c.getIssuerX500Principal()) + //
								"\n\n" + getString(StringIds.certificateFingerprint) + getCertificateFingerprint(c);
					}
				}
				else
				{
					certInfo = "Could not retrieve certificate.";
				}

				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(StringIds.untrustedCertificateTitle)) //
						.setMessage(getString(StringIds.untrustedCertificateMessage) + certInfo) //
						.setPositiveButton(android.R.string.yes, new YesClickListener(this)) //
						.setNegativeButton(android.R.string.no, new NoClickListener(this)) //
						.create();
			break;

			case 2:
			case 6:
			case 3:
			case 4:

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(StringIds.errorTitle)) //
						.setIcon(android.R.drawable.ic_dialog_alert);
				String message = null;
				switch (id)
				{
					case 2:
						message = getString(StringIds.connectionError);
					break;
					case 3:
						message = getString(StringIds.authenticationError);
					break;
					case 4:
						message = getString(StringIds.serverError);
					break;
					case 6:
						message = getString(StringIds.unknownError);
					break;
				}
				dialog = builder.setMessage(message) //
						.setPositiveButton(android.R.string.ok, new OkClickListener(this)) //
						.setNeutralButton(StringIds.neutralButton, new SendLogClickListener(this)).create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuResIds.setupMenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == ViewIds.optionsMenuItem)
		{
			Intent setupOptions = new Intent(this, SetupOptionsActivity.class);
			setupOptions.putExtra("org.dmfs.authenticator.SetupOptionsActivity.VALUES", options);
			startActivityForResult(setupOptions, 3);
		}
		else if (item.getItemId() == ViewIds.infoMenuItem)
		{
			InfoDialog infoDialog = new InfoDialog(this);
			infoDialog.init();
			infoDialog.addContent(AssetContent.fromAsset("about.html"));
			infoDialog.addContent(ResourceContent.fromResource(StringIds.aboutText));
			infoDialog.show();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// options is never null after a restore. finishLogin reads options without a null check.
		options = savedInstanceState.getBundle("_options");
		if (options == null)
		{
			options = new Bundle();
		}
		urls = savedInstanceState.getStringArrayList("_urls");
		addressBookUrls = savedInstanceState.getStringArrayList("_aburls");
		calendarNames = savedInstanceState.getStringArrayList("_names");
		colors = savedInstanceState.getIntegerArrayList("_colors");
		summaries = savedInstanceState.getStringArrayList("_descriptions");
		selectedKeys = savedInstanceState.getIntegerArrayList("_selected");
		username = savedInstanceState.getString("_user");
		serverUrl = savedInstanceState.getString("murl");
		addressBookUrl = savedInstanceState.getString("maburl");
		calendarData = savedInstanceState.getParcelableArrayList("_caldata");
		updateColorOrName = savedInstanceState.getBoolean("_update_color_or_names", true);
		addressBooks = savedInstanceState.getBundle("_addressbooks");
		alias = savedInstanceState.getString("_alias");
		accountName = savedInstanceState.getString("_accountname");
		authTokenType = savedInstanceState.getParcelable("_authtokentype");
		authToken = savedInstanceState.getParcelable("_authtoken");
		noHostVerification = savedInstanceState.getBoolean("_noHostVerification");
		// Context is re-attached after unparceling, because a parcel carries no Context.
		if (authToken != null)
			authToken.setContext(this);
		secret = savedInstanceState.getParcelable("_secret");
		if (secret != null)
			secret.setContext(this);
		// "_cert" is only saved when a certificate exists, so fromPem may receive null here.
		certificate = CertificateUtils.decodeCertificate(savedInstanceState.getString("_cert"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBundle("_options", options);
		outState.putStringArrayList("_urls", urls);
		outState.putStringArrayList("_aburls", addressBookUrls);
		outState.putStringArrayList("_names", calendarNames);
		outState.putIntegerArrayList("_colors", colors);
		outState.putStringArrayList("_descriptions", summaries);
		outState.putIntegerArrayList("_selected", selectedKeys);
		outState.putString("murl", serverUrl);
		outState.putString("maburl", addressBookUrl);
		outState.putString("_user", username);
		outState.putBoolean("_update_color_or_names", updateColorOrName);
		outState.putBundle("_addressbooks", addressBooks);
		outState.putString("_alias", alias);
		outState.putString("_accountname", accountName);
		outState.putParcelable("_authtokentype", authTokenType);
		outState.putParcelable("_authtoken", authToken);
		outState.putBoolean("_noHostVerification", noHostVerification);
		outState.putParcelable("_secret", secret);
		if (certificate != null)
			outState.putString("_cert", CertificateUtils.encodeCertificate(certificate));
	}

	private class LoginWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			if(url == null)
			{
				return;
			}
			// Only pages under the redirect URL are passed to authorize; all other pages are
			// ignored.
			if(url.startsWith(oAuth2.getRedirectUrl()))
			{
				try
				{
					String finalUrl = oAuth2.authorize(url);
					if (finalUrl == null)
					{
						startCalDavSetup(serverUrl);
						showDialog(1);
					}
					else
					{
						view.loadUrl(finalUrl);
					}
				}
				catch (OAuth2ProtocolException | OAuth2ResponseException | IOException e)
				{
					e.printStackTrace();
					Toast.makeText(OAuthAuthenticatorActivity.this, R.string.toast_oauth_other_error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
		}
	}


}
