package org.dmfs.android.anydav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.nextsteps.NextStepsActivity;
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

import standin.tasks.TasksProvider;

/**
 * The manual account setup against Radicale, from the login form to the account with its calendars and task lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest
{
	private RadicaleServer radicale;
	private Context context;
	private String accountType;


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		accountType = context.getString(R.string.account_type);
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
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
		if (radicale != null)
		{
			radicale.stop();
		}
	}


	private AuthenticatorActivity start(Intent intent)
	{
		intent.setClass(context, AuthenticatorActivity.class);
		if (intent.getData() == null)
		{
			intent.setData(Uri.parse("password:"));
		}
		return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
	}


	private void enter(AuthenticatorActivity activity, String url, String user, String password)
	{
		activity.urlEdit.setText(url);
		activity.usernameEdit.setText(user);
		activity.passwordEdit.setText(password);
	}


	/**
	 * Waits for the discovery threads and runs what they post, until no thread is left.
	 */
	private void discover(AuthenticatorActivity activity) throws InterruptedException
	{
		while (activity.worker != null && activity.worker.isAlive())
		{
			Thread worker = activity.worker;
			worker.join(20000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}


	/**
	 * Checks the given rows of the picker the activity started, presses its next button and hands its result back.
	 */
	private Intent pick(AuthenticatorActivity activity, int requestCode, int... rows)
	{
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(MultiselectActivity.class.getName(), started.intent.getComponent().getClassName());
		MultiselectActivity picker = Robolectric.buildActivity(MultiselectActivity.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.multiselect_list);
		for (int row : rows)
		{
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		}
		picker.findViewById(R.id.multiselect_next).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return started.intent;
	}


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


	@Test
	public void testSetup() throws Exception
	{
		radicale = new RadicaleServer();
		radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.calendar("alice", "todo", "Chores", "#00FF00FF", "VTODO");
		radicale.addressBook("alice", "contacts", "Contacts");
		radicale.addressBook("alice", "friends", "Friends");

		AuthenticatorActivity activity = start(new Intent());
		enter(activity, radicale.url("/"), "alice", "");
		assertFalse(activity.okButton.isEnabled());
		activity.passwordEdit.setText("secret");
		assertTrue(activity.okButton.isEnabled());

		activity.okButton.performClick();
		discover(activity);

		// calendars and task lists in one picker, sorted as the server lists them
		Intent calendarPicker = pick(activity, 2, 0, 1);
		List<String> names = calendarPicker.getStringArrayListExtra("names");
		assertTrue(names.contains("Work") && names.contains("Chores"));
		// several address books: their picker; the first selected one names the account
		Intent addressBookPicker = pick(activity, 4, 1);
		assertTrue(addressBookPicker.getStringArrayListExtra("names").containsAll(java.util.Arrays.asList("Contacts", "Friends")));
		String accountName = addressBookPicker.getStringArrayListExtra("names").get(1);

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(accountType);
		assertEquals(1, accounts.length);
		Account account = accounts[0];
		assertEquals(accountName, account.name);
		StoredSecret secret = StoredSecret.fromString(accountManager.getPassword(account));
		secret.init(context);
		assertEquals("secret", ((UserCredentialsSecret) secret).getPassword());
		assertEquals("alice", accountManager.getUserData(account, "USER"));
		assertEquals(radicale.url("/alice/" + accountName.toLowerCase() + "/"), accountManager.getUserData(account, "address_book_url"));

		assertEquals(1, awaitRows(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName", account.name, 1).size());
		assertTrue(query(CalendarContract.Calendars.CONTENT_URI, "calendar_displayName", account.name).contains("Work"));
		assertEquals("[Chores]", awaitRows(Uri.parse("content://org.dmfs.tasks/tasklists"), "list_name", account.name, 1).toString());

		assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.calendar"));
		assertEquals(1, ContentResolver.getIsSyncable(account, "com.android.calendar"));
		assertTrue(ContentResolver.getSyncAutomatically(account, "org.dmfs.tasks"));
		assertEquals(1, ContentResolver.getIsSyncable(account, "org.dmfs.tasks"));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, "org.dmfs.tasks").get(0).period);

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.setup_account_created), ShadowToast.getTextOfLatestToast());
		Intent nextSteps = shadowOf(activity).getNextStartedActivity();
		assertEquals(NextStepsActivity.class.getName(), nextSteps.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
