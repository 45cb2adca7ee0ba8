/*
 * Runs one calendar sync for an account made through the setup screen's test helper and checks
 * that the sync subscribed the push topic published for the calendar collection. The account
 * points at PushSubscribeServerStub, which is built on the Radicale server's URL together with the
 * one transport it advertises, and which records subscriptions. The push service binder is
 * registered before the sync so that the sync adapter's bind reaches it.
 */
package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.dmfs.android.anydav.AuthenticatorActivityTest;
import org.dmfs.android.davpush.gcm.GcmRegistry;
import org.dmfs.caldav.syncadapter.CalendarSyncService;
import org.dmfs.caldav.syncadapter.SyncRunner;
import org.dmfs.dav.RadicaleServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import stubs.push.PushSubscribeServerStub;


/**
 * The first calendar sync of an account made on the setup screen subscribes the push topics of its collections.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSyncTest
{
	private final static String TRANSPORT = "http://push-vendor.example/gcm";

	private RadicaleServer radicale;
	private PushSubscribeServerStub server;


	@Before
	public void setUp() throws Exception
	{
		SyncRunner.dropAdapter(CalendarSyncService.class);
		radicale = new RadicaleServer();
		radicale.calendar("alice", "cal", "Work", "#FF0000FF", "VEVENT");
		radicale.addressBook("alice", "contacts", "Contacts");
		// The advertised transport has a refresh interval of 86400 seconds and a sender id in its
		// transport data.
		server = new PushSubscribeServerStub(radicale.url(""), "<transport><transport-uri>" + TRANSPORT
			+ "</transport-uri><refresh-interval>86400</refresh-interval><transport-data><sender-id xmlns=\"dorrinia\">4711</sender-id></transport-data>"
			+ "</transport>");
	}


	@After
	public void tearDown() throws Exception
	{
		server.stop();
		radicale.stop();
	}


	@Test
	public void syncSubscribesTheCollectionsTopic() throws Exception
	{
		// Only the calendar collection gets a topic, so the address book must add nothing to the
		// subscription.
		server.publish("/alice/cal/", "urn:topic:alice-cal");
		Application context = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE").setPackage(context.getPackageName());
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(context, PushService.class),
			Robolectric.setupService(PushService.class).onBind(bind));
		// The account's server URL is the stub's, not Radicale's, so the sync sees the published
		// push properties.
		Account account = AuthenticatorActivityTest.setUpAccount(server.url("/"), "alice", "secret");

		// the sync, as the sync manager runs it; the main thread delivers the push service connection meanwhile
		SyncResult result = SyncRunner.sync(CalendarSyncService.class, "com.android.calendar", account, new Bundle());
		// If the sync reports errors, its debug string becomes the failure message.
		assertFalse(result.toDebugString(), result.hasError());

		assertEquals(1, server.getSubscriptions().size());
		PushSubscribeServerStub.Subscription subscription = server.getSubscriptions().get(0);
		// Exactly one subscription, holding the single published topic, the advertised transport
		// and the GCM registration id as JSON client data.
		assertEquals(Collections.singleton("urn:topic:alice-cal"), subscription.topics);
		assertEquals(TRANSPORT, subscription.transportUri);
		assertEquals("{\"clientid\":\"" + GcmRegistry.getInstance(context).getRegistrationId() + "\"}", subscription.clientData);
	}
}
