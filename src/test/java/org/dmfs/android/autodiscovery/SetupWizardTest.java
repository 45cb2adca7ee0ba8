/*
 * Drives the account setup wizard through its screen under Robolectric. Typing an account name
 * shows a provider hint, and submitting starts an activity for a SETUP_ACCOUNT intent that carries
 * the discovered server and the credentials; the manual path starts a CREATE_ACCOUNT intent
 * instead. Each test starts the app through StartApp.launch, which registers the providers and the
 * discovery service first. The helpers type, nextSetup and await alternate sleeping with idling
 * the main looper, so that results of background work are posted before assertions run. The
 * longest test follows the setup intent into the manual setup screen and on to a created account
 * on a local Radicale server.
 */
package org.dmfs.android.autodiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.dmfs.android.anydav.AuthenticatorActivity;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.ui.PasswordEdit;
import org.dmfs.dav.RadicaleServer;
import org.dmfs.dialogtoolbox.activities.MultiselectActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.dorrinia.connect.sync.R;

import standin.webfinger.WebFingerServer;


/**
 * The setup wizard's jobs, from the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest
{
	/**
	 * Sets the name field, then runs 50 rounds of a 20 ms sleep and a main looper idle, about one
	 * second, so lookups that finish in the background can post their results and update the hint
	 * before the caller asserts.
	 */
	private static void type(SetupActivity activity, String name) throws InterruptedException
	{
		((EditText) activity.findViewById(ViewIds.input)).setText(name);
		// host lookups run on an AsyncTask
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}


	@Test
	public void accountNameShowsTheMatch() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		TextView hint = (TextView) activity.findViewById(ViewIds.hint);

		// a domain of the static provider list
		type(activity, "me@local.test");
		assertEquals(View.VISIBLE, hint.getVisibility());
		// For a domain on the static list, the hint shows the matchPending text filled with that
		// provider's display name.
		assertEquals(activity.getString(StringIds.matchPending, activity.getString(R.string.local_provider_name)), hint.getText().toString());

		// a domain that resolves
		type(activity, "me.you@localhost");
		assertEquals(View.VISIBLE, hint.getVisibility());
		// For a domain that resolves, the hint names the host itself, here localhost.
		assertEquals(activity.getString(StringIds.matchFound, "localhost"), hint.getText().toString());

		// one that doesn't, and an empty name
		type(activity, "me.you@nowhere.invalid");
		// Nothing matching hides the hint as GONE, not INVISIBLE.
		assertEquals(View.GONE, hint.getVisibility());
		type(activity, "");
		assertEquals(View.GONE, hint.getVisibility());
	}


	/**
	 * Waits for the next setup intent the wizard sends.
	 */
	private static Intent nextSetup(SetupActivity activity) throws InterruptedException
	{
		// Polls up to 500 times, idling the looper before each check so that a posted result can
		// start the activity, and sleeping 20 ms after each miss; that is at least ten seconds
		// before the AssertionError.
		for (int i = 0; i < 500; i++)
		{
			ShadowLooper.idleMainLooper();
			IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
			if (next != null)
			{
				return next.intent;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no setup intent");
	}


	/**
	 * Runs the main looper until the condition holds.
	 */
	private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Stops as soon as the condition holds, otherwise after 1000 rounds; it returns quietly on
		// timeout, so the caller's next step is what fails.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}


	@Test
	public void passwordRunsDiscoveryIntoTheSetupScreen() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		// Radicale where the static provider list's setting points, with a user named like the account
		RadicaleServer radicale = new RadicaleServer(true, Uri.parse(activity.getString(R.string.local_provider_url)).getPort());
		radicale.user("me@local.test", "secret");
		radicale.calendar("me@local.test", "work", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("me@local.test", "contacts", "Contacts");
		try
		{
			type(activity, "me@local.test");
			// Clicking the hint accepts the match; after this the input id is read as a
			// PasswordEdit.
			activity.findViewById(ViewIds.hint).performClick();
			ShadowLooper.idleMainLooper();

			((PasswordEdit) activity.findViewById(ViewIds.input)).setText("secret");
			activity.findViewById(ViewIds.submitButton).performClick();
			// The progress dialog must be showing right after submit, and it must be closed once
			// the setup intent has been started.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());

			// the static provider list's server, with the credentials typed in the wizard
			Intent setup = nextSetup(activity);
			assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
			assertEquals(activity.getString(R.string.local_provider_url), setup.getDataString());
			// The credentials travel as a parcelable UserCredentialsSecret under the auth_secret
			// extra.
			UserCredentialsSecret secret = setup.getParcelableExtra("auth_secret");
			assertEquals("me@local.test", secret.getUsername());
			assertEquals("secret", secret.getPassword());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());

			// the manual setup screen opens with that server and those credentials
			assertEquals(SetupForwarder.class.getName(), activity.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
			SetupForwarder forwarder = Robolectric.buildActivity(SetupForwarder.class, setup).create().get();
			Intent create = shadowOf(forwarder).getNextStartedActivity();
			assertEquals(AuthenticatorActivity.class.getName(), activity.getPackageManager().resolveActivity(create, 0).activityInfo.name);
			AuthenticatorActivity screen = Robolectric.buildActivity(AuthenticatorActivity.class, create).setup().get();
			assertEquals("https://localhost:5232/", ((EditText) screen.findViewById(R.id.url_edit)).getText().toString());
			assertEquals("me@local.test", ((EditText) screen.findViewById(R.id.username_edit)).getText().toString());
			assertEquals("secret", ((PasswordEdit) screen.findViewById(R.id.password_edit)).getText());
			assertTrue(forwarder.isFinishing());

			// and on to an account with that server: trust the test certificate, confirm the calendar picker
			screen.findViewById(R.id.ok_button).performClick();
			String certTitle = activity.getString(R.string.setup_cert_error_title);
			// The wait matches this title so that an earlier dialog cannot end it; the positive
			// button then accepts the certificate.
			await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && certTitle.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			IntentForResult[] picker = new IntentForResult[1];
			// The one-element array lets the lambda hand the started request out; only request
			// code 2 counts as the calendar picker, and other started activities are consumed
			// while waiting.
			await(() -> (picker[0] = shadowOf(screen).getNextStartedActivityForResult()) != null && picker[0].requestCode == 2);
			MultiselectActivity calendars = Robolectric.buildActivity(MultiselectActivity.class, picker[0].intent).setup().get();
			ListView list = (ListView) calendars.findViewById(R.id.multiselect_list);
			// Selects the first list entry and presses Next; the picker's result intent is then
			// handed to the setup screen by hand through receiveResult.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			calendars.findViewById(R.id.multiselect_next).performClick();
			shadowOf(screen).receiveResult(picker[0].intent, Activity.RESULT_OK, shadowOf(calendars).getResultIntent());
			// Exactly one account of the app's type must exist, with the server URL stored in its
			// HOST user data.
			Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.account_type));
			assertEquals(1, accounts.length);
			assertEquals("https://localhost:5232/", AccountManager.get(activity).getUserData(accounts[0], "HOST"));
		}
		finally
		{
			radicale.stop();
		}
	}


	@Test
	public void passwordToggleShowsThePassword() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		// onAccountNameEntered skips typing and the lookup wait.
		activity.onAccountNameEntered("me@local.test");
		ShadowLooper.idleMainLooper();
		EditText password = (EditText) activity.findViewById(R.id.password_edit_text);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		activity.findViewById(R.id.password_visibility_toggle).performClick();
		// Each toggle click switches the variation between PASSWORD and VISIBLE_PASSWORD and keeps
		// TYPE_CLASS_TEXT.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		activity.findViewById(R.id.password_visibility_toggle).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
	}


	@Test
	public void mailHostGuessFindsItsProvider() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		// mail.localhost resolves (src/test/resources/hosts)
		type(activity, "me.you@localhost");
		activity.findViewById(ViewIds.hint).performClick();
		ShadowLooper.idleMainLooper();
		// Submit is pressed without a password being set.
		activity.findViewById(ViewIds.submitButton).performClick();

		Intent setup = nextSetup(activity);
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		// The guessed mail host comes back under the caldavs scheme with no path.
		assertEquals("caldavs://mail.localhost", setup.getDataString());
	}


	@Test
	public void webFingerFindsItsProvider() throws Exception
	{
		// the WebFinger stand-in serves https with the test certificate, which this machine's system trust store holds
		Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/radicale/cert.pem"));
		// The key file is PEM: removing the BEGIN and END lines and MIME-decoding the rest gives
		// the PKCS#8 bytes of an EC private key.
		String pem = new String(getClass().getResourceAsStream("/radicale/key.pem").readAllBytes(), "US-ASCII");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The key entry is stored and then read back by the key manager with the same empty
		// password, which gives the server's SSL context its certificate chain.
		keys.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(
			new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")))), new char[0], new Certificate[] { certificate });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, new char[0]);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		// A second store holding only the certificate is written to a temporary file and set as
		// the JVM's default trust store, so https clients built with default settings accept the
		// server.
		KeyStore system = KeyStore.getInstance("PKCS12");
		system.load(null, null);
		system.setCertificateEntry("server", certificate);
		File systemFile = File.createTempFile("cacerts", ".p12");
		try (OutputStream out = new FileOutputStream(systemFile))
		{
			system.store(out, "changeit".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", systemFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// The map's https link must come back in the setup data under the caldavs scheme.
		WebFingerServer server = new WebFingerServer(sslContext, "Example", Collections.singletonMap("caldavs", "https://dav.example.test/cal/"));
		try
		{
			SetupActivity activity = StartApp.launch().get();
			// The account's domain is the server's own authority, so discovery queries this
			// server.
			activity.onAccountNameEntered("me@" + server.getAuthority());
			ShadowLooper.idleMainLooper();
			((PasswordEdit) activity.findViewById(ViewIds.input)).setText("secret");
			activity.findViewById(ViewIds.submitButton).performClick();

			Intent setup = nextSetup(activity);
			assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
			assertEquals("caldavs://dav.example.test/cal/", setup.getDataString());
		}
		finally
		{
			server.stop();
			// Both properties are cleared and the file is deleted, so the trust store setting does
			// not outlive this test.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			systemFile.delete();
		}
	}


	@Test
	public void nothingFoundSetsUpTheDomain() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		activity.onAccountNameEntered("me@nowhere.invalid");
		ShadowLooper.idleMainLooper();
		activity.findViewById(ViewIds.submitButton).performClick();

		Intent setup = nextSetup(activity);
		assertEquals("org.dmfs.authenticator.action.SETUP_ACCOUNT", setup.getAction());
		// With no match, submit still starts setup, using the typed domain under caldavs, and the
		// progress dialog is closed by then.
		assertEquals("caldavs://nowhere.invalid", setup.getDataString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}


	@Test
	public void manualSetupOpensTheSetupScreenEmpty() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		type(activity, "me@nowhere.invalid");
		activity.findViewById(ViewIds.manualSetup).performClick();

		// The manual path starts its activity on the click itself, so no waiting is needed; the
		// intent carries password: as data and is limited to this package.
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("org.dmfs.authenticator.action.CREATE_ACCOUNT", setup.getAction());
		assertEquals("password:", setup.getDataString());
		assertEquals(activity.getPackageName(), setup.getPackage());
		// the manual setup screen takes it
		assertEquals(AuthenticatorActivity.class.getName(), activity.getPackageManager().resolveActivity(setup, 0).activityInfo.name);
	}


	@Test
	public void setupResultClosesTheWizard() throws Exception
	{
		SetupActivity activity = StartApp.launch().get();
		activity.findViewById(ViewIds.manualSetup).performClick();
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;

		// A cancelled setup leaves the wizard open; only RESULT_OK finishes it.
		shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
		shadowOf(activity).receiveResult(setup, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());
	}
}
