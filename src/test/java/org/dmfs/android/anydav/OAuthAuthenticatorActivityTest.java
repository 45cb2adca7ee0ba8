package org.dmfs.android.anydav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.caldav.syncadapter.CalendarSyncService;
import org.dmfs.caldav.syncadapter.SyncRunner;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import com.android.providers.calendar.CalendarProviderStandIn;

import stubs.signin.OAuth2ServerStub;

/**
 * The OAuth2 account setup: sign-in at the sign-in stand-in, which stands in front of Radicale, discovery with the token, pickers, account.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthAuthenticatorActivityTest
{
	private RadicaleServer radicale;
	private OAuth2ServerStub signIn;
	private Context context;


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		// Only the calendar authority is registered as syncable for the account type; no tasks
		// provider is set up here.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", context.getString(
			R.string.account_type), true, true) });
		radicale = new RadicaleServer();
		// The stub knows one user, alice with password secret, and is given Radicale's base URL as
		// its target.
		signIn = new OAuth2ServerStub(radicale.url(""), Collections.singletonMap("alice", "secret"));
	}


	@After
	public void tearDown() throws Exception
	{
		signIn.stop();
		radicale.stop();
	}


	private OAuthAuthenticatorActivity signIn(String login) throws Exception
	{
		// The intent's data is the OAuth2 config, oauth2:<stub authority>#scope=calendar, and the
		// url extra points discovery at the stub rather than straight at Radicale.
		Intent intent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("oauth2:" + signIn.getAuthority() + "#scope=calendar"));
		return signIn(intent.setClass(context, OAuthAuthenticatorActivity.class).putExtra("url", "http://" + signIn.getAuthority() + "/alice/"), login);
	}


	/**
	 * Opens the setup and plays the browser: the sign-in page (as the given user, or none) redirects, the redirect goes to the WebView's client.
	 */
	public static OAuthAuthenticatorActivity signIn(Intent intent, String login) throws Exception
	{
		OAuthAuthenticatorActivity activity = Robolectric.buildActivity(OAuthAuthenticatorActivity.class, intent).setup().get();
		// The WebView is taken as the first child of the content view.
		WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The user is appended as &login= to the last loaded URL; with a null login nothing is
		// added, which testErrorRedirect uses to get the error redirect.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + (login == null ? "" : "&login=" + login))
			.openConnection();
		// Redirects are not followed, so the Location header can be read and given to
		// shouldOverrideUrlLoading, as the WebView itself would on a redirect.
		page.setInstanceFollowRedirects(false);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page.getHeaderField("Location"));
		return activity;
	}


	public static Intent pick(OAuthAuthenticatorActivity activity, int requestCode, int... rows) throws InterruptedException
	{
		// Discovery runs off the main thread, so this peeks without consuming, up to 400 times 50
		// ms, about 20 seconds, idling the looper each time; if an error dialog shows instead,
		// started stays null and the assertion below fails with its message.
		for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivityForResult() == null; ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue("picker started, no error dialog", started != null);
		assertEquals(requestCode, started.requestCode);
		MultiselectActivity picker = Robolectric.buildActivity(MultiselectActivity.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.multiselect_list);
		for (int row : rows)
		{
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		}
		picker.findViewById(R.id.multiselect_next).performClick();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return started.intent;
	}


	/**
	 * Queries the given calendar provider table with the where clause and returns the first
	 * non-zero count, or whatever the 101st query finds, possibly 0, after about 5 seconds of 50
	 * ms sleeps.
	 */
	public static int count(String table, String where) throws InterruptedException
	{
		for (int i = 0;; ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), null,
				where, null, null);
			int count = cursor.getCount();
			cursor.close();
			if (count > 0 || i == 100)
			{
				return count;
			}
			Thread.sleep(50);
		}
	}


	private SyncResult sync(Account account) throws Exception
	{
		// dropAdapter is called for the service before each sync, then one sync of the calendar
		// authority runs with empty extras and its result is returned.
		SyncRunner.dropAdapter(CalendarSyncService.class);
		return SyncRunner.sync(CalendarSyncService.class, "com.android.calendar", account, new Bundle());
	}


	@Test
	public void testSetupAndSync() throws Exception
	{
		File work = radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		// One event, Meeting, is written into the Work calendar before setup so the later sync has
		// something to fetch.
		RadicaleServer.write(new File(work, "meeting.ics"), "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:meeting\r\n"
			+ "DTSTAMP:20250101T000000Z\r\nDTSTART:20250310T090000Z\r\nDTEND:20250310T100000Z\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		radicale.addressBook("alice", "contacts", "Contacts");
		radicale.addressBook("alice", "friends", "Friends");

		OAuthAuthenticatorActivity activity = signIn("alice");
		assertTrue(pick(activity, 2, 0).getStringArrayListExtra("names").contains("Work"));
		// Row 1 of the address book picker is checked, so the name at index 1 is the account name.
		String accountName = pick(activity, 4, 1).getStringArrayListExtra("names").get(1);

		AccountManager accountManager = AccountManager.get(context);
		Account account = accountManager.getAccountsByType(context.getString(R.string.account_type))[0];
		assertEquals(accountName, account.name);
		assertEquals("oauth2:" + signIn.getAuthority() + "#scope=calendar", accountManager.getUserData(account, "authtoken_type"));
		OAuth2Secret secret = new OAuth2Secret(accountManager.getPassword(account));
		secret.setContext(context);
		// The stub's refresh tokens begin with rt-.
		assertTrue(secret.getRefreshToken().startsWith("rt-"));
		assertEquals(1, count("calendars", "account_name='" + accountName + "' and calendar_displayName='Work'"));
		assertTrue(activity.isFinishing());

		// the sync gets a new access token for the stored refresh token from the sign-in service
		SyncResult result = sync(account);
		// The result's debug string serves as the failure message.
		assertFalse(result.toDebugString(), result.hasError());
		assertEquals(1, count("events", "title='Meeting'"));
	}


	@Test
	public void testSignInAgainUpdatesAccount() throws Exception
	{
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("alice", "contacts", "Contacts");
		OAuthAuthenticatorActivity first = signIn("alice");
		pick(first, 2, 0);
		// Cleared so the second pick can't find an intent left over from the first setup.
		shadowOf(first).clearNextStartedActivities();
		AccountManager accountManager = AccountManager.get(context);
		Account account = accountManager.getAccountsByType(context.getString(R.string.account_type))[0];
		String password = accountManager.getPassword(account);

		// as AuthenticatorService.updateCredentials asks for it
		Intent intent = new Intent(null, Uri.parse(accountManager.getUserData(account, "authtoken_type")), context, OAuthAuthenticatorActivity.class);
		pick(signIn(intent.putExtra("accountname", account.name).putExtra("url", accountManager.getUserData(account, "HOST")), "alice"), 2, 0);
		assertEquals(1, accountManager.getAccountsByType(context.getString(R.string.account_type)).length);
		// Still one account, but the stored secret changed with the new sign-in.
		assertFalse(password.equals(accountManager.getPassword(account)));
	}


	@Test
	public void testErrorRedirect() throws Exception
	{
		// Without a login the stub redirects with an error; the activity shows it in a toast,
		// finishes and creates no account.
		OAuthAuthenticatorActivity activity = signIn(null);
		assertEquals(context.getString(R.string.toast_oauth_error, "access denied"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(0, AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type)).length);
	}
}
