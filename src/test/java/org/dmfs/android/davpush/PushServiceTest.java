/*
 * Exercises PushService against a local subscribe endpoint. PushClient subscribes topics for one
 * account and authority, GCM broadcasts then request syncs, and removing the account drops its
 * subscriptions. setUp creates an account with stored password credentials, an endpoint that knows
 * one topic, and the service, whose binder is registered so that PushClient's bind reaches it.
 * Several tests destroy the service and start it again to check what it kept. Broadcasts pass
 * through the registered receivers, and the service intent they start is handed to onHandleIntent
 * on the test thread.
 */
package org.dmfs.android.davpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.android.davpush.gcm.GcmRegistry;
import org.dmfs.android.davpush.properties.PushClient;
import org.dmfs.android.davpush.properties.SubscribeProperties;
import org.dmfs.android.davpush.properties.SubscriptionSettings;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import stubs.push.PushSubscribeServerStub;


/**
 * DAV push: the subscription a sync adapter makes through {@link PushClient}, GCM messages that request syncs, and removed accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
	private final static String AUTHORITY = "com.android.calendar";
	private final static String TRANSPORT = "http://push-vendor.example/gcm";
	/**
	 * The sender id carried in the transport data; pushes from any other sender must be ignored.
	 */
	private final static String SENDER = "4711";
	private final static String TOPIC = "urn:topic:alice-cal";

	private Application context;
	private Account account;
	private PushSubscribeServerStub endpoint;
	private ServiceController<PushService> controller;
	/**
	 * Not final: one test points it at a path that the endpoint answers with 404.
	 */
	private String subscribePath = "/push/subscribe";


	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		account = new Account("alice", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		AccountManager accountManager = AccountManager.get(context);
		// The password is the string form of a UserCredentialsSecret, and the password: token type
		// matches the authenticator that subscribe asks for the token.
		accountManager.addAccountExplicitly(account, new UserCredentialsSecret(context, "alice", "secret", null).toString(), null);
		accountManager.setUserData(account, "authtoken_type", "password:");
		endpoint = new PushSubscribeServerStub();
		endpoint.addTopic(TOPIC);
		startService();
	}


	@After
	public void tearDown()
	{
		endpoint.stop();
	}


	/**
	 * Starts the push service (again) and lets binding clients reach it.
	 */
	private void startService()
	{
		// The controller is replaced on each start, so later calls reach the new instance, and its
		// binder is registered for the PUSH_SUBSCRIBE intent.
		controller = Robolectric.buildService(PushService.class).create();
		Intent bind = new Intent("org.dmfs.intent.PUSH_SUBSCRIBE").setPackage(context.getPackageName());
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(context, PushService.class),
			controller.get().onBind(bind));
	}


	/**
	 * Subscribes the topics as the sync adapter does after a sync of collections that advertise them.
	 */
	private PushClient subscribe(String... topics) throws Exception
	{
		// One transport: its URI, a refresh interval of 3600 seconds, and the sender id in its
		// transport data.
		return subscribe(transports("<transport-uri>" + TRANSPORT + "</transport-uri><refresh-interval>3600</refresh-interval><transport-data>"
			+ "<sender-id xmlns=\"dorrinia\">" + SENDER + "</sender-id></transport-data>"), topics);
	}


	private PushClient subscribe(Map<URI, SubscriptionSettings> transports, String... topics) throws Exception
	{
		PushClient client = new PushClient(context, account, AUTHORITY);
		// Idling the main looper delivers pending service connections, so load and subscribe find
		// the client connected.
		shadowOf(Looper.getMainLooper()).idle();
		client.load();
		for (String topic : topics)
		{
			client.subscribe(topic, "1");
		}
		// All topics recorded above go out in one call, authenticated with the token that the
		// password authenticator gives for the account.
		client.subscribeWithTrust(transports, URI.create(endpoint.url(subscribePath)), null, null,
			AuthenticatorFactory.getInstance(context, "password:").sessionFromAccount(context, account).getAuthToken());
		return client;
	}


	/**
	 * The supported-transport-set of a collection with one transport, as a PROPFIND answer carries it.
	 */
	@SuppressWarnings("unchecked")
	private static Map<URI, SubscriptionSettings> transports(String transport) throws Exception
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader("<supported-transport-set xmlns=\"urn:ietf:params:xml:ns:dav-push\"><transport>" + transport
			+ "</transport></supported-transport-set>"));
		// The cast is unchecked because the parser returns Object; the value is the map keyed by
		// transport URI.
		return (Map<URI, SubscriptionSettings>) new XmlConfigParser(xpp).parse(SubscribeProperties.SUPPORTED_TRANSPORT_SET, null, new ParserContext());
	}


	/**
	 * Delivers a broadcast as the system does and lets the push service handle what the receiver hands it.
	 */
	private void broadcast(Intent intent)
	{
		// Clearing first makes getNextStartedService return the intent this broadcast caused, not
		// an earlier one.
		shadowOf(context).clearStartedServices();
		context.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(new ComponentName(context, PushService.class), started.getComponent());
		// Handling the intent synchronously makes its effects visible as soon as this returns.
		controller.get().onHandleIntent(started);
	}


	private void push(String sender, String topic)
	{
		// from carries the sender id and topic carries the pushed topic.
		broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName()).putExtra("from", sender).putExtra("topic",
			topic));
	}


	private int syncRequests()
	{
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
		// No status means no sync was ever requested for this account and authority, which counts
		// as zero.
		return status == null ? 0 : status.syncRequests;
	}


	@Test
	public void subscriptionSendsTopicsWithRegistrationAndDropsRejectedTopics() throws Exception
	{
		PushClient client = subscribe(TOPIC, "urn:topic:gone");

		// the endpoint rejected the unknown topic (403) and took the subscription of the rest
		assertEquals(1, endpoint.getSubscriptions().size());
		PushSubscribeServerStub.Subscription subscription = endpoint.getSubscriptions().get(0);
		assertEquals(Collections.singleton(TOPIC), subscription.topics);
		assertEquals(TRANSPORT, subscription.transportUri);
		String registrationId = GcmRegistry.getInstance(context).getRegistrationId();
		// The client data is JSON holding the GCM registration id, which the client also reports
		// for the account.
		assertEquals("{\"clientid\":\"" + registrationId + "\"}", subscription.clientData);
		assertEquals(registrationId, client.getRegistrationId(account));
		client.unbind();
	}


	@Test
	public void pushOfSubscribedTopicRequestsSync() throws Exception
	{
		subscribe(TOPIC).unbind();
		// the subscriptions outlive the service
		controller.destroy();
		startService();

		push(SENDER, "urn:topic:other");
		push("0815", TOPIC);
		// Neither an unknown topic from the right sender nor the right topic from another sender
		// requests a sync.
		assertEquals(0, syncRequests());

		push(SENDER, TOPIC);
		assertEquals(1, syncRequests());
		// The extras mark the sync as triggered by a push.
		assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getBoolean("org.dmfs.pushframework.PUSH_TRIGGER"));
	}


	@Test
	public void removedAccountLosesItsSubscriptions() throws Exception
	{
		subscribe(TOPIC).unbind();
		AccountManager.get(context).removeAccountExplicitly(account);
		// After the account-change broadcast, a push for the old topic requests no sync, and a
		// restarted service has no registration id for the account.
		broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));

		push(SENDER, TOPIC);
		assertEquals(0, syncRequests());
		controller.destroy();
		startService();
		assertNull(controller.get().getRegistrationId(account));
	}


	@Test
	public void subscriptionIsSentAgainOnlyForNewTopics() throws Exception
	{
		subscribe(TOPIC).unbind();
		// the registration is still valid and no topic is due
		subscribe(TOPIC).unbind();
		assertEquals(1, endpoint.getSubscriptions().size());

		endpoint.addTopic("urn:topic:new");
		subscribe("urn:topic:new").unbind();
		// A new topic makes the client send again, and the new subscription carries the whole
		// topic set, not just the addition.
		assertEquals(2, endpoint.getSubscriptions().size());
		assertEquals(new HashSet<String>(Arrays.asList(TOPIC, "urn:topic:new")), endpoint.getSubscriptions().get(1).topics);
	}


	@Test
	public void serverOfferingAnyTransportGetsTheDefaultHandler() throws Exception
	{
		// A server that lists only the default transport URI still gets the app's own transport
		// URI and GCM registration.
		subscribe(transports("<transport-uri>" + SubscriptionSettings.DEFAULT_TRANSPORT + "</transport-uri>"), TOPIC).unbind();

		PushSubscribeServerStub.Subscription subscription = endpoint.getSubscriptions().get(0);
		assertEquals(TRANSPORT, subscription.transportUri);
		assertEquals("{\"clientid\":\"" + GcmRegistry.getInstance(context).getRegistrationId() + "\"}", subscription.clientData);
		// registered with the default sender id
		assertTrue(GcmRegistry.getInstance(context).removeSenderId(context.getString(com.dorrinia.connect.sync.R.string.push_default_sender_id)));
	}


	@Test
	public void subscriptionTheEndpointFailsIsSentAgain() throws Exception
	{
		// answered 404
		subscribePath = "/push/other";
		// The endpoint stores nothing for the 404, so the next call must subscribe again, leaving
		// exactly one subscription.
		subscribe(TOPIC).unbind();
		subscribePath = "/push/subscribe";
		subscribe(TOPIC).unbind();
		assertEquals(1, endpoint.getSubscriptions().size());
	}


	@Test
	public void subscriptionWhileTheEndpointIsDownIsSaved() throws Exception
	{
		endpoint.stop();
		subscribe(TOPIC).unbind();
		controller.destroy();
		startService();
		// With the endpoint unreachable the registration is still stored, and a newly started
		// service reads it back for the account.
		assertEquals(GcmRegistry.getInstance(context).getRegistrationId(), controller.get().getRegistrationId(account));
	}
}
