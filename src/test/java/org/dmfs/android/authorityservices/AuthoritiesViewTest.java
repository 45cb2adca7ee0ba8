package org.dmfs.android.authorityservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.R.id;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.authorityservices.operations.PendingOperations;
import org.dmfs.android.widgets.ColoredShapeCheckBox;
import org.dmfs.caldav.authenticator.AuthenticatorActivity;
import org.dmfs.caldav.syncadapter.CalendarSyncService;
import org.dmfs.caldav.syncadapter.SyncRunner;
import org.dmfs.caldav.syncadapter.TaskSyncService;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.DataKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import com.android.providers.calendar.CalendarProviderStandIn;
import com.dorrinia.connect.sync.R;

import standin.tasks.TasksProvider;


/**
 * The collections screen and the collection editor, with collections in the calendar and tasks provider stand-ins as the sync adapters store them.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthoritiesViewTest
{
	/**
	 * This type must match the account type in the SyncAdapterType entries that setUp declares, or
	 * the screen would find no authorities for the account.
	 */
	private final static String TYPE = "com.dorrinia.connect.sync.account";
	private final static Account ACCOUNT = new Account("alice@example.com", TYPE);
	private final static Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private final static Uri LISTS = Uri.parse("content://org.dmfs.tasks/tasklists");

	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<Service> services = new HashSet<Service>();
	/**
	 * Editor controllers in start order; the tests pause the newest with the last index, or the
	 * only one with index 0.
	 */
	private final List<ActivityController<DavEntitySettingsActivity>> editors = new ArrayList<ActivityController<DavEntitySettingsActivity>>();
	/**
	 * Row id of the calendar inserted in setUp, taken from the last path segment of the insert
	 * URI.
	 */
	private long calendarId;
	/**
	 * Only the editor sync test starts Radicale, so tearDown checks for null.
	 */
	private RadicaleServer radicale;


	@Before
	public void setUp()
	{
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		Robolectric.setupContentProvider(TasksProvider.class, "org.dmfs.tasks");
		// These labels become the section titles that the first test expects at positions 0 and 2.
		providerLabel("com.android.calendar", "Calendar storage");
		providerLabel("org.dmfs.tasks", "Tasks");
		// what Android reads from the sync adapters' declarations
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] { new SyncAdapterType("com.android.calendar", TYPE, true, true),
			new SyncAdapterType("org.dmfs.tasks", TYPE, true, true), new SyncAdapterType("com.android.contacts", TYPE, true, true) });

		// Both rows start visible with sync on and use the first palette colour, which the editor
		// test expects to find checked in swatch 0.
		ContentValues calendar = new ContentValues();
		calendar.put("account_name", ACCOUNT.name);
		calendar.put("account_type", TYPE);
		calendar.put("calendar_displayName", "Work");
		calendar.put("calendar_color", AuthenticatorActivity.COLORS[0]);
		calendar.put("visible", 1);
		calendar.put("sync_events", 1);
		calendarId = Long.parseLong(app.getContentResolver().insert(asSyncAdapter(CALENDARS), calendar).getLastPathSegment());
		ContentValues list = new ContentValues();
		list.put("account_name", ACCOUNT.name);
		list.put("account_type", TYPE);
		list.put("list_name", "Errands");
		list.put("list_color", AuthenticatorActivity.COLORS[0]);
		app.getContentResolver().insert(asSyncAdapter(LISTS), list);

		// Each provider's authority manager service is bound up front, so the screen can reach
		// both the calendar and the tasks collections.
		bindable(AuthorityService.resolveIntent(app, "org.dmfs.action.AUTHORITY_MANAGER", Uri.parse("content://com.android.calendar")));
		bindable(AuthorityService.resolveIntent(app, "org.dmfs.action.AUTHORITY_MANAGER", Uri.parse("content://org.dmfs.tasks")));
	}


	@After
	public void tearDown() throws Exception
	{
		// Null unless editorShowsRenamesAndRecolorsAsPendingOperations ran.
		if (radicale != null)
		{
			radicale.stop();
		}
	}


	@Test
	public void accountSettingsShowCollectionsAndRowsToggleThem() throws Exception
	{
		ActivityController<?> controller = startFromAccountSettings(ACCOUNT);
		Activity activity = (Activity) controller.get();
		assertEquals(ACCOUNT.name, ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		ListView list = list(activity);

		// The two providers' sections may come in either order, so the titles are compared as a
		// set.
		Set<String> titles = new HashSet<String>();
		for (int position : new int[] { 0, 2 })
		{
			titles.add(((TextView) row(list, position).findViewById(android.R.id.title)).getText().toString());
		}
		assertEquals(new HashSet<String>(Arrays.asList("Calendar storage", "Tasks")), titles);

		// Positions 1 and 3 are the collection rows under each header. Each starts checked because
		// setUp inserted it visible and synced, and a click unchecks it.
		for (int position : new int[] { 1, 3 })
		{
			View row = row(list, position);
			String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
			assertTrue(name, ((ColoredShapeCheckBox) row.findViewById(android.R.id.checkbox)).isChecked());
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
			// A fresh view is built from the adapter after the click, so the assertion reads the
			// adapter's state, not the clicked view's own state.
			assertFalse(name, ((ColoredShapeCheckBox) row(list, position).findViewById(android.R.id.checkbox)).isChecked());
		}

		// leaving the screen writes the toggles
		controller.pause();
		// The calendar stores the flags as visible and sync_events, while the task list uses
		// sync_enabled for the same switch.
		assertEquals("0 0", query(CALENDARS, "visible", "sync_events"));
		assertEquals("0 0", query(LISTS, "visible", "sync_enabled"));
	}


	@Test
	public void screenOpenedAgainAndForAnotherAccountShowsAndWritesThatAccountsCollections() throws Exception
	{
		Account bob = new Account("bob@example.com", TYPE);
		ContentValues calendar = new ContentValues();
		calendar.put("account_name", bob.name);
		calendar.put("account_type", TYPE);
		calendar.put("calendar_displayName", "Home");
		calendar.put("visible", 1);
		calendar.put("sync_events", 1);
		Uri home = app.getContentResolver().insert(CALENDARS, calendar);
		ContentValues list = new ContentValues();
		list.put("account_name", bob.name);
		list.put("account_type", TYPE);
		list.put("list_name", "Chores");
		app.getContentResolver().insert(LISTS, list);

		// the services keep their binders while the screen is opened again, then for bob
		startFromAccountSettings(ACCOUNT).pause().stop().destroy();
		startFromAccountSettings(ACCOUNT).pause().stop().destroy();
		ActivityController<?> controller = startFromAccountSettings(bob);
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		// one query each, of the open screen
		assertEquals(1, resolver.getContentObservers(CALENDARS).size());
		assertEquals(1, resolver.getContentObservers(LISTS).size());

		ListView rows = list((Activity) controller.get());
		Set<String> names = new HashSet<String>();
		for (int position : new int[] { 1, 3 })
		{
			names.add(((TextView) row(rows, position).findViewById(android.R.id.text1)).getText().toString());
			rows.performItemClick(row(rows, position), position, rows.getItemIdAtPosition(position));
		}
		assertEquals(new HashSet<String>(Arrays.asList("Home", "Chores")), names);
		controller.pause();
		// Bob's calendar is read through its own row URI, because the calendars table also holds
		// alice's row.
		assertEquals("0 0", query(home, "visible", "sync_events"));
		for (ShadowContentResolver.NotifiedUri notified : resolver.getNotifiedUris())
		{
			if (notified.uri.getPath().equals(home.getPath()))
			{
				// the toggle is written as bob's
				assertEquals(bob.name, notified.uri.getQueryParameter("account_name"));
			}
		}
	}


	@Test
	public void snackbarTurnsMasterSyncOn() throws Exception
	{
		// With master sync off, the screen is expected to show a snackbar whose action turns it
		// back on.
		ContentResolver.setMasterSyncAutomatically(false);
		Activity activity = (Activity) startFromAccountSettings(ACCOUNT).get();
		// id is the design library's R.id, where snackbar_action is the snackbar's button.
		View action = activity.getWindow().getDecorView().findViewById(id.snackbar_action);
		assertNotNull(action);
		action.performClick();
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}


	@Test
	public void editorShowsRenamesAndRecolorsAsPendingOperations() throws Exception
	{
		// the collections are Radicale's, as the sync adapters store them
		radicale = new RadicaleServer();
		// Index 0 is a VEVENT calendar paired with CALENDARS, and index 1 a VTODO list paired with
		// LISTS, matching the loop below.
		File[] collections = { radicale.calendar("alice", "work", "Work", "#FF0000FF", "VEVENT"),
			radicale.calendar("alice", "errands", "Errands", "#FF0000FF", "VTODO") };
		AccountManager accountManager = AccountManager.get(app);
		accountManager.addAccountExplicitly(ACCOUNT, new UserCredentialsSecret(app, "alice", "secret", null).toString(), null);
		// The secret, auth type, base URL and user are set so that the sync run at the end of the
		// test can log in to Radicale.
		accountManager.setUserData(ACCOUNT, "authtoken_type", "password:");
		accountManager.setUserData(ACCOUNT, "HOST", radicale.url("/alice/"));
		accountManager.setUserData(ACCOUNT, "USER", "alice");
		ContentValues url = new ContentValues();
		for (int i = 0; i < 2; ++i)
		{
			url.put("_sync_id", "caldav" + radicale.url("/alice/" + collections[i].getName() + "/").substring(4));
			app.getContentResolver().update(asSyncAdapter(i == 0 ? CALENDARS : LISTS), url, null, null);
			SyncRunner.dropAdapter(i == 0 ? CalendarSyncService.class : TaskSyncService.class);
		}

		ListView list = list((Activity) startFromAccountSettings(ACCOUNT).get());
		for (int position : new int[] { 1, 3 })
		{
			String oldName = ((TextView) row(list, position).findViewById(android.R.id.text1)).getText().toString();
			// The third palette colour, picked by clicking swatch 2 on the second visit.
			int color = AuthenticatorActivity.COLORS[2];
			Intent editor = null;
			// two visits of the editor before a sync: a new name, then a new colour
			for (int visit = 0; visit < 2; ++visit)
			{
				// The settings button fires the editor intent; the test takes it from the shadow
				// application and checks it resolves to DavEntitySettingsActivity before building
				// it.
				row(list, position).findViewById(R.id.settings_button).performClick();
				editor = shadowOf(app).getNextStartedActivity();
				assertEquals(DavEntitySettingsActivity.class.getName(), app.getPackageManager().resolveActivity(editor, 0).activityInfo.name);

				final View view = startEditor(editor).get().findViewById(android.R.id.content);
				final EditText name = (EditText) view.findViewById(R.id.authority_name);
				// The form is filled by a loader on another thread, so the test waits until the
				// visible switch is checked before reading any field.
				waitFor(() -> ((CompoundButton) view.findViewById(R.id.authority_visible)).isChecked());
				// On the second visit the name already shows the first visit's rename, although no
				// sync ran in between.
				assertEquals(visit == 0 ? oldName : "Renamed " + oldName, name.getText().toString());
				assertTrue(((CompoundButton) view.findViewById(R.id.authority_sync)).isChecked());
				ViewGroup colors = (ViewGroup) view.findViewById(R.id.authority_colors);
				// Swatch 0 is still checked on both visits, because the recolour happens only
				// after this check on the second visit.
				assertTrue(((CompoundButton) colors.getChildAt(0)).isChecked());
				if (visit == 0)
				{
					name.setText("Renamed " + oldName);
				}
				else
				{
					colors.getChildAt(2).performClick();
					assertFalse(((CompoundButton) colors.getChildAt(0)).isChecked());
				}
				// Pausing and stopping the editor is what stores its edits; the assertions below
				// depend on it.
				editors.get(editors.size() - 1).pause().stop();
			}
			// The data URI's authority tells which provider holds the collection, and the column
			// names differ between the two providers.
			boolean calendar = editor.getData().getAuthority().equals("com.android.calendar");
			// the collection's columns: name, colour, pending operations
			String[] columns = calendar ? new String[] { "calendar_displayName", "calendar_color", "cal_sync10" } : new String[] { "list_name",
				"list_color", "sync8" };

			// The colour is compared in its decimal int form, as query returns it as a string.
			assertEquals("Renamed " + oldName + " " + color, query(editor.getData(), columns[0], columns[1]));
			Cursor cursor = app.getContentResolver().query(editor.getData(), new String[] { columns[2] }, null, null, null);
			cursor.moveToFirst();
			// as the sync adapters read them
			PendingOperations operations = new PendingOperations().parse(DataKey.DEFAULT, cursor.getBlob(0));
			cursor.close();
			// Two visits still leave exactly two operations, one for the name and one for the
			// colour.
			assertEquals(2, operations.size());
			assertEquals("Renamed " + oldName, operations.getOperation(WebDavProperties.DISPLAYNAME));
			// Masking with 0xffffff keeps the RGB bits and drops alpha, and "FF" is appended, so
			// 0xFF112233 becomes "#112233FF".
			assertEquals(String.format("#%06XFF", color & 0xffffff), operations.getOperation(ColorProperties.COLOR));
			// Saving requested a sync carrying the pending-operations flag, and those same extras
			// drive the sync run below.
			Bundle extras = ShadowContentResolver.getStatus(ACCOUNT, editor.getData().getAuthority()).syncExtras;
			assertTrue(extras.getBoolean("org.dmfs.SYNC_PENDING_OPERATIONS"));

			// the requested sync sends both to the server and clears them
			assertFalse(SyncRunner.sync(calendar ? CalendarSyncService.class : TaskSyncService.class, editor.getData().getAuthority(), ACCOUNT, extras)
				.hasError());
			// The six-digit colour string is searched within Radicale's stored properties, so it
			// matches with or without a trailing alpha.
			String props = new String(Files.readAllBytes(new File(collections[calendar ? 0 : 1], ".Radicale.props").toPath()), "UTF-8");
			assertTrue(props, props.contains("Renamed " + oldName) && props.contains(String.format("#%06X", color & 0xffffff)));
			// query reads two columns, so the pending column is passed twice; "null null" means
			// the sync cleared the operations.
			assertEquals("null null", query(editor.getData(), columns[2], columns[2]));
		}
	}


	@Test
	public void editorSwitchesAloneSendNothingToTheServer() throws Exception
	{
		DavEntitySettingsActivity.startEditor(app, ACCOUNT, Uri.withAppendedPath(CALENDARS, String.valueOf(calendarId)), "Work", null);
		Intent editor = shadowOf(app).getNextStartedActivity();
		final View view = startEditor(editor).get().findViewById(android.R.id.content);
		final CompoundButton visible = (CompoundButton) view.findViewById(R.id.authority_visible);
		waitFor(() -> visible.isChecked());
		// Only the visible switch changes; the name and colour stay untouched.
		visible.performClick();
		editors.get(0).pause().stop();

		assertEquals("0 1", query(CALENDARS, "visible", "sync_events"));
		// cal_sync10 holds the pending operations and stays null, because a switch change alone
		// queues nothing for the server.
		assertEquals("null 1", query(CALENDARS, "cal_sync10", "sync_events"));
		// No sync status exists for the calendar authority, so no sync was requested.
		assertEquals(null, ShadowContentResolver.getStatus(ACCOUNT, "com.android.calendar"));
	}


	@Test
	public void editorOfRemovedCollectionCloses() throws Exception
	{
		// The editor is expected to finish with RESULT_CANCELED once its loader finds no row at
		// this URI.
		DavEntitySettingsActivity.startEditor(app, ACCOUNT, Uri.withAppendedPath(CALENDARS, "999"), "Gone", 0xff000000);
		final ActivityController<DavEntitySettingsActivity> controller = startEditor(shadowOf(app).getNextStartedActivity());
		// Finishing happens only after the loader's background query returns, so the test waits
		// for it.
		waitFor(() -> controller.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		controller.pause().stop().destroy();
	}


	private ActivityController<?> startFromAccountSettings(Account account) throws Exception
	{
		// the intent of the account preferences, as Android's account settings start it
		XmlResourceParser parser = app.getResources().getXml(R.xml.authority_account_preferences);
		// Advances the parser until the first "intent" start tag; the empty body is intended,
		// because next() does the advancing.
		while (parser.next() != XmlPullParser.START_TAG || !"intent".equals(parser.getName()))
		{
		}
		String ns = "http://schemas.android.com/apk/res/android";
		Intent intent = new Intent(parser.getAttributeValue(ns, "action")).setClassName(parser.getAttributeValue(ns, "targetPackage"),
			parser.getAttributeValue(ns, "targetClass")).putExtra("account", account);
		// Resolving the intent proves the preference XML names an activity the manifest declares.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		// setup() takes the activity from create through resume.
		ActivityController<?> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
			.setup();
		final ListView list = list((Activity) controller.get());
		// Four rows are expected: one header and one collection for each of the two providers.
		waitFor(() -> list.getAdapter().getCount() == 4);
		return controller;
	}


	private ActivityController<DavEntitySettingsActivity> startEditor(Intent editor)
	{
		// the service intent as DavEntitySettingsActivity binds it
		bindable(AuthorityService.resolveIntent(app, "org.dmfs.action.SETTINGS_MANAGER", editor.getData()).setData(editor.getData()));
		// setClass pins the editor's component, so the same intent can be rebuilt for each visit.
		editors.add(Robolectric.buildActivity(DavEntitySettingsActivity.class, editor.setClass(app, DavEntitySettingsActivity.class)).setup());
		return editors.get(editors.size() - 1);
	}


	/**
	 * Creates the service and gives its binder to those who bind the intent that the code resolves (Robolectric has no binding of its own).
	 */
	private void bindable(Intent intent)
	{
		try
		{
			// The service is created with the resolved intent, and its onBind result is handed to
			// anyone who binds an equal intent.
			Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
			services.add(service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
		catch (ClassNotFoundException e)
		{
			// A resolved component that names no class on the classpath fails the test.
			throw new AssertionError(e);
		}
	}


	private void providerLabel(String authority, String label)
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// Name and package are only filled in from the authority; the screen shows the
		// non-localized label.
		info.name = authority + ".Provider";
		info.packageName = authority;
		info.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
	}


	private static Uri asSyncAdapter(Uri uri)
	{
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", ACCOUNT.name)
			.appendQueryParameter("account_type", TYPE).build();
	}


	private String query(Uri uri, String... columns)
	{
		// Only the first row and the first two columns are read; an empty result makes getString
		// throw after moveToFirst returns false.
		Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null);
		cursor.moveToFirst();
		String result = cursor.getString(0) + " " + cursor.getString(1);
		cursor.close();
		return result;
	}


	private static ListView list(Activity activity)
	{
		// The list is the first child of the fragment container.
		return (ListView) ((ViewGroup) activity.findViewById(ViewIds.fragmentContainer)).getChildAt(0);
	}


	private static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a new view on each call, which reflects its
		// current data.
		return list.getAdapter().getView(position, null, list);
	}


	/**
	 * Runs the main looper until the condition holds; the loaders query on threads of their own.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Tries at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
		// each time so loader results are delivered; the assertion after the loop fails the test
		// if the condition never held.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
