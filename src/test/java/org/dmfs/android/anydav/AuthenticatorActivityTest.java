package org.dmfs.android.anydav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
import org.dmfs.authenticator.SetupOptionsActivity;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.sun.net.httpserver.HttpServer;

import standin.tasks.TasksProvider;

/**
 * The manual account setup against Radicale, from the login form to the account with its calendars and task lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest
{
	/**
	 * Null until a test starts one; tearDown stops it only when set.
	 */
	private RadicaleServer radicale;
	private Context context;
	/**
	 * The account type string from the app's resources, used both for the sync adapter types and
	 * to find the created account.
	 */
	private String accountType;


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		accountType = context.getString(R.string.account_type);
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		// A package named after the tasks authority is installed as well, so the package manager
		// reports it as present.
		PackageInfo tasksApp = new PackageInfo();
		tasksApp.packageName = "org.dmfs.tasks";
		shadowOf(context.getPackageManager()).installPackage(tasksApp);
		// the sync adapters the manifest declares
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", accountType, true, true),
			new SyncAdapterType("org.dmfs.tasks", accountType, true, true) });
	}


	@After
	public void tearDown() throws Exception
	{
		// Tests that use a bare HTTP server, or no server, leave the field null.
		if (radicale != null)
		{
			radicale.stop();
		}
	}


	/**
	 * Launches the setup activity through the full Robolectric lifecycle with setup(), after
	 * pointing the intent at AuthenticatorActivity.
	 */
	private AuthenticatorActivity start(Intent intent)
	{
		intent.setClass(context, AuthenticatorActivity.class);
		// An intent without data gets a password: URI, so every test takes the password flow
		// unless it sets data itself.
		if (intent.getData() == null)
		{
			intent.setData(Uri.parse("password:"));
		}
		return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
	}


	private void enter(AuthenticatorActivity activity, String url, String user, String password)
	{
		// Writes straight into the activity's fields; the OK button's enabled state follows these
		// texts, as testSetup checks after setting the password.
		activity.urlEdit.setText(url);
		activity.usernameEdit.setText(user);
		activity.passwordEdit.setText(password);
	}


	/**
	 * Waits for the discovery threads and runs what they post, until no thread is left.
	 */
	private void discover(AuthenticatorActivity activity) throws InterruptedException
	{
		// Idling first runs whatever the click posted to the main looper before the worker field
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The worker field is read again on each pass, so if the posted work replaces the thread,
		// the new one is waited for too; each join is capped at 20 seconds.
		while (activity.worker != null && activity.worker.isAlive())
		{
			activity.worker.join(20000);
			// What the thread posted back, such as starting a picker or showing a dialog, only
			// runs when the main looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}


	/**
	 * Checks the given rows of the picker the activity started, presses its next button and hands its result back.
	 */
	private Intent pick(AuthenticatorActivity activity, int requestCode, int... rows)
	{
		// Takes, and so removes, the next started-for-result intent; in these tests request code 2
		// is the calendar and task list picker and 4 the address book picker.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(MultiselectActivity.class.getName(), started.intent.getComponent().getClassName());
		// The picker is built from the very intent the activity sent, so it shows the rows the
		// activity offered.
		MultiselectActivity picker = Robolectric.buildActivity(MultiselectActivity.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.multiselect_list);
		for (int row : rows)
		{
			// Each listed row is clicked as a user would, with the row index also passed as its
			// id.
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		}
		picker.findViewById(R.id.multiselect_next).performClick();
		// The next button must finish the picker with RESULT_OK; its result intent is then
		// delivered to the activity as if the picker had returned.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The launch intent goes back to the caller so it can read the names the picker was
		// offered.
		return started.intent;
	}


	/**
	 * Reads one column of every row owned by the given account name, ordered by that column; an
	 * empty list means no rows yet.
	 */
	private List<String> query(Uri uri, String column, String accountName)
	{
		List<String> result = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, "account_name=?", new String[] { accountName }, column);
		while (cursor.moveToNext())
		{
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}


	/**
	 * Polls query until it sees at least count rows, up to 200 tries of 50 ms, about 10 seconds,
	 * idling the main looper between tries; it returns the last list even when it is short, so the
	 * caller's assertion reports the shortfall.
	 */
	private List<String> awaitRows(Uri uri, String column, String accountName, int count) throws InterruptedException
	{
		List<String> rows = query(uri, column, accountName);
		for (int i = 0; i < 200 && rows.size() < count; ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			rows = query(uri, column, accountName);
		}
		return rows;
	}


	/**
	 * Sets up an account on this screen with the first calendar at the given URL, for the tests of what such an account does.
	 */
	public static Account setUpAccount(String url, String user, String password) throws Exception
	{
		// Runs outside JUnit's lifecycle, so it builds its own instance and calls setUp by hand;
		// no server is started here, the caller supplies the URL of one.
		AuthenticatorActivityTest test = new AuthenticatorActivityTest();
		test.setUp();
		AuthenticatorActivity activity = test.start(new Intent());
		test.enter(activity, url, user, password);
		activity.okButton.performClick();
		test.discover(activity);
		// Checks only row 0 of the calendar picker, request 2; no address book picker is answered
		// here.
		test.pick(activity, 2, 0);
		// The first account of the type is taken as the new one.
		return AccountManager.get(test.context).getAccountsByType(test.accountType)[0];
	}


	@Test
	public void testSetup() throws Exception
	{
		// Two calendars, one of events and one of tasks, and two address books; having two address
		// books leads to the second picker, request 4.
		radicale = new RadicaleServer();
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.calendar("alice", "todo", "Chores", "#00FF00FF", "VTODO");
		radicale.addressBook("alice", "contacts", "Contacts");
		radicale.addressBook("alice", "friends", "Friends");

		AuthenticatorActivity activity = start(new Intent());
		enter(activity, radicale.url("/"), "alice", "");
		// With the password still empty, OK stays disabled; filling it in enables the button.
		assertFalse(activity.okButton.isEnabled());
		activity.passwordEdit.setText("secret");
		assertTrue(activity.okButton.isEnabled());

		activity.okButton.performClick();
		discover(activity);

		// calendars and task lists in one picker, sorted as the server lists them
		Intent calendarPicker = pick(activity, 2, 0, 1);
		// Rows 0 and 1 were both checked, so both collections are selected.
		List<String> names = calendarPicker.getStringArrayListExtra("names");
		assertTrue(names.contains("Work") && names.contains("Chores"));
		// several address books: their picker; the first selected one names the account
		Intent addressBookPicker = pick(activity, 4, 1);
		assertTrue(addressBookPicker.getStringArrayListExtra("names").containsAll(java.util.Arrays.asList("Contacts", "Friends")));
		// Row 1 was checked, so the account is named after names.get(1); if that is Friends, the
		// address_book_url checked below is /alice/friends/, since the collection ids here are the
		// display names in lower case.
		String accountName = addressBookPicker.getStringArrayListExtra("names").get(1);

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		assertEquals(1, accounts.length);
		Account account = accounts[0];
		assertEquals(accountName, account.name);
		// The stored password is a serialized secret: it is parsed back and given the context
		// before its password is read.
		StoredSecret secret = StoredSecret.fromString(accountManager.getPassword(account));
		secret.init(context);
		assertEquals("secret", ((UserCredentialsSecret) secret).getPassword());
		assertEquals("alice", accountManager.getUserData(account, "USER"));
		assertEquals(radicale.url("/alice/" + accountName.toLowerCase() + "/"), accountManager.getUserData(account, "address_book_url"));

		// The event calendar and the task list land in different providers, so each holds exactly
		// one row for the account: Work among the calendars and Chores among the task lists.
		assertEquals(1, awaitRows(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName", account.name, 1).size());
		assertTrue(query(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName", account.name).contains("Work"));
		assertEquals("[Chores]", awaitRows(Uri.parse("content://org.dmfs.tasks/tasklists"), "list_name", account.name, 1).toString());

		// Both authorities are syncable and set to sync automatically, and the tasks authority
		// also gets a periodic sync every 3600 seconds, one hour.
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
		assertEquals(1, ContentResolver.getIsSyncable(account, "com.android.calendar"));
		assertTrue(ContentResolver.getSyncAutomatically(account, "org.dmfs.tasks"));
		assertEquals(1, ContentResolver.getIsSyncable(account, "org.dmfs.tasks"));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "org.dmfs.tasks").get(0).period);

		// The toast and the start of the next-steps screen are posted, so the looper is idled
		// before they are checked; the setup activity then finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.setup_account_created), ShadowToast.getTextOfLatestToast());
		Intent nextSteps = shadowOf(activity).getNextStartedActivity();
		assertEquals(NextStepsActivity.class.getName(), nextSteps.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}


	@Test
	public void testErrors() throws Exception
	{
		radicale = new RadicaleServer();
		// One calendar is enough for the wrong-password half of the test.
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");

		// a host that doesn't resolve: the status line says so and OK is off
		AuthenticatorActivity activity = start(new Intent());
		// OK is never clicked here, yet the status line appears, so the host lookup follows the
		// typed URL; the .invalid domain never resolves.
		enter(activity, "http://nohost.invalid/", "alice", "secret");
		// Polls up to 100 times, each advancing the main looper by 200 ms of virtual time and
		// sleeping 20 ms of real time for the lookup thread, until the status line shows.
		for (int i = 0; i < 100 && activity.statusText.getVisibility() != View.VISIBLE; ++i)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		assertEquals(context.getString(R.string.setup_host_lookup_failed), activity.statusText.getText().toString());
		assertFalse(activity.okButton.isEnabled());

		// a wrong password: the authentication-failed dialog
		enter(activity, radicale.url("/"), "alice", "wrong");
		// The wrong password only surfaces after discovery, so OK is pressed and discover waits
		// for the dialog.
		activity.okButton.performClick();
		discover(activity);
		assertEquals(context.getString(R.string.setup_error_auth_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A failed setup leaves no account of the type behind.
		assertEquals(0, AccountManager.get(context).getAccountsByType(accountType).length);
	}


	@Test
	public void testRefusedUserAddress() throws Exception
	{
		// a server whose user address "mailto:alice" (no domain) fails the verifier; it answers every PROPFIND with its principal and one calendar
		final byte[] body = ("<multistatus xmlns='DAV:' xmlns:C='urn:ietf:params:xml:ns:caldav'><response><href>/alice/</href><propstat><prop>"
			+ "<resourcetype><collection/><principal/></resourcetype><current-user-principal><href>/alice/</href></current-user-principal>"
			+ "<C:calendar-user-address-set><href>mailto:alice</href></C:calendar-user-address-set><C:calendar-home-set><href>/alice/</href>"
			+ "</C:calendar-home-set></prop><status>HTTP/1.1 200 OK</status></propstat></response><response><href>/alice/work/</href><propstat><prop>"
			+ "<resourcetype><collection/><C:calendar/></resourcetype><displayname>Work</displayname><C:supported-calendar-component-set>"
			+ "<C:comp name='VEVENT'/></C:supported-calendar-component-set></prop><status>HTTP/1.1 200 OK</status></propstat></response></multistatus>")
			.getBytes("UTF-8");
		// Port 0 lets the system choose a free port, read back with getAddress when the URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read fully before the answer is sent.
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("DAV", "1, 2, calendar-access");
			// OPTIONS gets 200 and, with -1 as length, no body; every other method, PROPFIND among
			// them, gets the 207 multistatus above.
			boolean options = "OPTIONS".equals(exchange.getRequestMethod());
			exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
			exchange.sendResponseHeaders(options ? 200 : 207, options ? -1 : body.length);
			if (!options)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try
		{
			AuthenticatorActivity activity = start(new Intent());
			enter(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/", "alice", "secret");
			activity.okButton.performClick();
			discover(activity);
			// ShowVerificationFailedRunnable: dialog 3, no calendar picker and no account
			assertEquals(context.getString(R.string.setup_error_auth_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// No picker was started for result, so the flow stopped before calendars could be
			// chosen.
			assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
			assertEquals(0, AccountManager.get(context).getAccountsByType(accountType).length);
		}
		finally
		{
			// Stopped with no delay in finally, so the port is released even when an assertion
			// fails.
			server.stop(0);
		}
	}


	@Test
	public void testUntrustedCertificate() throws Exception
	{
		// Constructed with true, this server makes discovery stop at the certificate dialog
		// checked below.
		radicale = new RadicaleServer(true);
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("alice", "contacts", "Contacts");

		AuthenticatorActivity activity = start(new Intent());
		enter(activity, radicale.url("/"), "alice", "secret");
		activity.okButton.performClick();
		discover(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.setup_cert_error_title), shadowOf(dialog).getTitle().toString());
		// The message names the host whose certificate was presented, 127.0.0.1.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("127.0.0.1"));

		// "yes" trusts the certificate and goes on to the calendars
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Discovery has to be run again after the positive button.
		discover(activity);
		pick(activity, 2, 0);
		Account[] accounts = AccountManager.get(context).getAccountsByType(accountType);
		// With one address book there is no address book picker and the account takes its name,
		// Contacts; the array wrapper only makes a mismatch print as a list.
		assertEquals("[Contacts]", Arrays.toString(new String[] { accounts[0].name }));
		// The accepted certificate is stored in the account's CERT user data.
		assertNotNull(AccountManager.get(context).getUserData(accounts[0], "CERT"));
	}


	@Test
	public void testNewPassword() throws Exception
	{
		radicale = new RadicaleServer();
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("alice", "contacts", "Contacts");
		// The account exists before the screen opens, with old as its password.
		Account account = new Account("alice", accountType);
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "old", null).toString(), null);

		// the password of an existing account is replaced, its name is kept
		Intent intent = new Intent().putExtra("accountname", "alice").putExtra("url", radicale.url("/")).putExtra("username", "alice");
		// With accountname, url and username extras the screen opens for that account and the URL
		// field is locked.
		AuthenticatorActivity activity = start(intent);
		assertFalse(activity.urlEdit.isEnabled());
		activity.passwordEdit.setText("secret");
		activity.okButton.performClick();
		discover(activity);
		// Discovery still runs and the calendar picker still appears when only the password
		// changes.
		pick(activity, 2, 0);

		// The account keeps the name alice instead of taking an address book's name, and no second
		// account is added.
		assertEquals("[alice]", Arrays.toString(new String[] { accountManager.getAccountsByType(accountType)[0].name }));
		assertEquals(1, accountManager.getAccountsByType(accountType).length);
		StoredSecret secret = StoredSecret.fromString(accountManager.getPassword(account));
		secret.init(context);
		assertEquals("secret", ((UserCredentialsSecret) secret).getPassword());
		// Calendar sync is switched on for the updated account as well.
		assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
	}


	@Test
	public void testMenu() throws Exception
	{
		AuthenticatorActivity activity = start(new Intent());
		// The options item opens the options screen for result with request code 3, passing the
		// current values as a bundle of strings; the user agent option starts as false.
		shadowOf(activity).clickMenuItem(R.id.setup_options);
		ShadowActivity.IntentForResult options = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3, options.requestCode);
		assertEquals("false", options.intent.getBundleExtra(SetupOptionsActivity.VALUES).getString("fake_ios_user_agent"));

		// the options screen hands its values back
		SetupOptionsActivity optionsActivity = Robolectric.buildActivity(SetupOptionsActivity.class, options.intent).setup().get();
		((CheckBox) optionsActivity.findViewById(R.id.option_fake_ios_user_agent)).setChecked(true);
		// Checking the box and pressing OK hands the values back, and the activity stores them in
		// serverOptions, here as the string true.
		optionsActivity.findViewById(R.id.option_ok).performClick();
		shadowOf(activity).receiveResult(options.intent, Activity.RESULT_OK, shadowOf(optionsActivity).getResultIntent());
		assertEquals("true", activity.serverOptions.getString("fake_ios_user_agent"));

		// The about item shows a dialog titled with the setup_about string.
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.setup_about), shadowOf(about).getTitle().toString());
	}
}
