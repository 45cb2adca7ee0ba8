/*
 * Keeps push subscriptions per account, registers them with a subscription server over HTTP, and
 * routes incoming push messages to transport handlers. onCreate loads the transport handlers named
 * in the service's meta-data and the subscriptions saved in the app's files directory; onDestroy
 * writes the subscriptions back if they changed. Bound callers first record topics with subscribe,
 * then call subscribeWithTrust, which picks a transport, asks its handler for registration data
 * and posts the topics with an expiry. Intents run one at a time on the worker thread. An
 * account-verify action prunes the subscriptions of removed accounts, and any other intent is read
 * as a cloud messaging message and dispatched.
 */
package org.dmfs.android.davpush;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.davpush.config.AccountSubscription;
import org.dmfs.android.davpush.config.PushHandlerConfig;
import org.dmfs.android.davpush.config.PushHandlerConfig.Handler;
import org.dmfs.android.davpush.config.SubscriptionConfig;
import org.dmfs.android.davpush.config.Topic;
import org.dmfs.android.davpush.properties.PushServiceApi;
import org.dmfs.android.davpush.properties.SubscriptionSettings;
import org.dmfs.android.davpush.subscription.SubscribeRequest;
import org.dmfs.android.davpush.subscription.SubscribeRequestHandler;
import org.dmfs.android.davpush.subscription.TransportSelection;
import org.dmfs.android.davpush.transporthandlers.TransportHandler;
import org.dmfs.android.xml.ConfigContext;
import org.dmfs.apachehttp.HttpClientWrapper;
import org.dmfs.apachehttp.Tracer;
import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.exceptions.RedirectionException;
import org.dmfs.httpclient.exceptions.UnexpectedStatusException;
import org.dmfs.httpclient.handlers.RequestAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.ParserException;
import org.dmfs.xmlobjects.pull.XmlConfigParser;
import org.dmfs.xmlobjects.serializer.ObjectSerializer;
import org.dmfs.xmlobjects.serializer.SerializerContext;
import org.dmfs.xmlobjects.serializer.SerializerException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Push service that listens for push messages and registers for push messages.
 */
public class PushService extends IntentService implements PushServiceApi, SyncRequester
{

    private static final String TAG = "PushService";

    /**
     * Set in onCreate and used only to list the device's accounts when subscriptions are verified.
     */
    private AccountManager accountManager;

    /**
     * HTTP client factory shared by every subscribe call, set up in onCreate with a basic auth
     * scheme and a user agent.
     */
    private Tracer httpClient;

    /**
     * Subscriptions keyed by account, loaded in onCreate. The synchronized wrapper serializes
     * single calls from binder callers and from the worker thread, but iterating it needs a lock
     * on the map itself, as dispatchToHandlers takes.
     */
    private Map<Account, AccountSubscription> subscriptions;

    /**
     * Handlers keyed by transport URI, already cut down to those available on this device. Stays
     * null if the service's meta-data can't be read.
     */
    private Map<URI, Handler> handlers;

    /**
     * Set when subscriptions change in memory only. A successful subscribeWithTrust clears it
     * after writing the file, and onDestroy saves whenever it is still set.
     */
    private boolean dirty = false;

    public PushService()
    {
        super("PushService");
    }

    /**
     * Returned by onBind.
     */
    private final IBinder binder = new PushBinder(this);


    /**
     * Null when the account has no subscription.
     */
    @Override
    public final String getRegistrationId(Account account)
    {
        AccountSubscription subscription = subscriptions.get(account);
        return subscription == null ? null : subscription.getRegistrationId();
    }


    /**
     * Records one topic for the account and authority in memory, creating the account and
     * authority entries on first use; nothing goes to the server until subscribeWithTrust runs.
     * refresh is in seconds, so 3600 becomes an interval of 3,600,000 ms.
     */
    @Override
    public final void subscribe(Account account, String authority, String subscriptionUrl, String secret, int refresh)
    {
        Logger.debug(TAG, "registering " + subscriptionUrl);

        AccountSubscription subscription = subscriptions.get(account);
        if (subscription == null)
        {
            subscription = new AccountSubscription(account);
            subscriptions.put(account, subscription);
        }

        Map<String, Topic> topics = subscription.getTopics(authority);
        if (topics == null)
        {
            topics = new HashMap<String, Topic>(16);
            subscription.setTopics(authority, topics);
        }

        Topic topic = topics.get(subscriptionUrl);
        // A new topic gets lastSubscription -1, so the next subscribeWithTrust treats it as
        // overdue and forces registration. An existing topic keeps its timestamp, so registering
        // it again forces nothing.
        if (topic == null)
        {
            topic = new Topic();
            topic.url = subscriptionUrl;
            topic.lastSubscription = -1;
        }
        // Secret and interval are overwritten on every call, and reactivating the topic keeps it
        // from being pruned as inactive.
        topic.secret = secret;
        topic.refreshInterval = refresh * 1000;
        topic.active = true;

        topics.put(subscriptionUrl, topic);
        // Only in memory. onDestroy or the next successful subscribeWithTrust writes it to the
        // file.
        dirty = true;
    }


    /**
     * Starts a sync of the account's authority with an extra flag that marks it as triggered by a
     * push.
     */
    @Override
    public final void requestSync(AccountSubscription subscription, String authority)
    {
        Bundle extras = new Bundle();
        extras.putBoolean("org.dmfs.pushframework.PUSH_TRIGGER", true);
        ContentResolver.requestSync(subscription.getAccount(), authority, extras);
    }


    /**
     * Sends every topic of the account and authority to subscribeUrl through a chosen transport.
     * Returns false only when there are no topics, no usable transport, or pruning removed every
     * topic. Otherwise it returns true, including when the request is skipped or fails with an
     * I/O, algorithm or key store error.
     */
    @Override
    public final boolean subscribeWithTrust(Account account, String authority, Map<URI, SubscriptionSettings> transports, URI subscribeUrl,
            KeyStore keyStore, X509HostnameVerifier x509HostnameVerifier, AuthenticationDelegate auth)
    {
        AccountSubscription subscription = subscriptions.get(account);
        if (subscription == null)
        {
            Logger.debug(TAG, "no subscriptions for account " + account);
            return false;
        }

        Map<String, Topic> topics = subscription.getTopics(authority);

        if (topics == null || topics.size() == 0)
        {
            Logger.debug(TAG, "not topics for authority " + authority);
            return false;
        }

        // Prefers the transport the subscription used last time, if it is still offered.
        TransportHandler selectedTransportHandler = selectTransport(transports, subscription.getTransport());

        if (selectedTransportHandler == null)
        {
            Logger.debug(TAG, "no handler found for the given transports");
            return false;
        }

        // settings is null when the selected handler's server URI is not a key of transports; the
        // expiry base then falls back to one week.
        SubscriptionSettings settings = transports.get(selectedTransportHandler.getServerUri());
        // one week in milliseconds
        long defaultExpire = settings != null ? settings.getRefreshIntervalMillis() : DateUtils.WEEK_IN_MILLIS;

        // The current time. It stamps each topic and is the base of the
        // absolute expiry.
        long now = System.currentTimeMillis();
        // Breaking out of this block skips the remaining steps, and the method still returns true.
        subscribe_topics: {

            boolean forceSelect = false;

            // Loops over a copy so that topics can be removed from the live map inside the loop.
            for (Iterator<Topic> it = new HashSet<Topic>(topics.values()).iterator(); it.hasNext();)
            {
                Topic topic = it.next();
                // Forces fresh registration data if any topic is past half its interval. For
                // example, with an interval of 3,600,000 ms and the last subscription 2,000,000 ms
                // ago, 2,000,000 > 1,800,000, so it forces. A new topic with -1 always forces.
                forceSelect |= now - topic.lastSubscription > (topic.refreshInterval / 2);
                // The expiry is the shortest of the settings interval and all topic intervals.
                // With a one-week base and one topic at 3,600,000 ms, the server gets now +
                // 3,600,000.
                defaultExpire = Math.min(defaultExpire, topic.refreshInterval);

                // A topic is dropped only if it is inactive, was subscribed at least once, and a
                // full interval has passed since then.
                if (!topic.active && topic.lastSubscription > 0 && now - topic.lastSubscription > topic.refreshInterval)
                {
                    topics.remove(topic.url);
                }
            }

            // If pruning emptied the authority, its entry is removed from the account
            // subscription.
            if (topics.size() == 0)
            {
                Logger.debug(TAG, "no topics left for authority " + authority);
                subscription.removeTopics(authority);
                return false;
            }

            // Null means the handler still regards its registration as valid, so no request is
            // made and the topics keep their timestamps.
            String registrationData = selectedTransportHandler.getRegistrationData(this, subscription, settings, forceSelect);
            if (registrationData == null)
            {
                Logger.debug(TAG, "not subscribing subscription still valid");
                break subscribe_topics;
            }

            TransportSelection transportSelection = new TransportSelection(selectedTransportHandler.getServerUri(), registrationData);

            Logger.debug(TAG, "using transport " + transportSelection.transportUri);

            try
            {
                httpClient.setTrustStore(keyStore);
                httpClient.setHostnameVerifier(x509HostnameVerifier);

                // Redirects are followed, so a subscribe URL that redirects still reaches its
                // target.
                HttpClientWrapper client = httpClient.createClient();
                client.setFollowRedirects(true);

                // authenticate unless the default push server is used
                if (!"push.relay.example".equals(subscribeUrl.getAuthority()))
                {
                    // Authentication is skipped only when the subscribe URL's authority is the
                    // default push server host.
                    auth.authenticate((AbstractHttpClient) client.getHttpClient());
                }

                // The returned set lists the topics the server rejected. An empty set means all
                // were accepted, and null means a protocol, redirection or status error.
                Set<String> result = requestSubscription(client, subscribeUrl, transportSelection, topics.keySet(), defaultExpire + now);

                if (result != null && result.size() > 0)
                {
                    // Rejected topics are dropped from the map for good, and the rest are sent
                    // once more. A second rejection set is not inspected: any non-null result
                    // counts as success.
                    for (String subscriptionUrl : result)
                    {
                        Logger.warn(TAG, "topic " + subscriptionUrl + " not accepted, removing ...");
                        topics.remove(subscriptionUrl);
                    }

                    // subscribe again with the accepted topics only
                    result = requestSubscription(client, subscribeUrl, transportSelection, topics.keySet(), defaultExpire + now);

                }

                // The timestamps stay old, so the topics are still due on the next call, and
                // nothing is saved.
                if (result == null)
                {
                    // not subscribed, the topics stay due
                    break subscribe_topics;
                }

                // Every remaining topic is stamped with the same now, so the half-interval checks
                // on the next call count from this request.
                for (Topic topic : topics.values())
                {
                    topic.lastSubscription = now;
                }

                // Stored so that the next selectTransport prefers this transport. Saving writes
                // the whole map, which also persists earlier in-memory changes from subscribe.
                subscription.setTransport(transportSelection.transportUri);
                saveSubscriptions(subscriptionsFile(this), subscriptions);
                dirty = false;
            }
            catch (IOException e)
            {
                Logger.error(TAG, "Can't subscribe for push", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                Logger.error(TAG, "Can't subscribe for push", e);
            }
            catch (KeyStoreException e)
            {
                Logger.error(TAG, "Can't subscribe for push", e);
            }
        }
        return true;
    }


    /**
     * Lives in the app's private files directory.
     */
    private static File subscriptionsFile(Context context)
    {
        return new File(context.getFilesDir(), "subscriptions.xml");
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }


    /**
     * Loads handlers and subscriptions before any intent or binder call is served. The handler
     * resource id comes from the service's meta-data.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            handlers = loadHandlers(this, getPackageManager()
                    .getServiceInfo(new ComponentName(this, getClass()), PackageManager.GET_META_DATA).metaData.getInt("org.dmfs.davpush.TRANSPORT_HANDLERS"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        accountManager = AccountManager.get(this);

        // A missing or unreadable file gives an empty map, so the service starts with no
        // subscriptions.
        subscriptions = Collections.synchronizedMap(loadSubscriptions(subscriptionsFile(this)));

        httpClient = new Tracer();
        httpClient.addAuthScheme(new BasicSchemeFactory());
        httpClient.setUserAgent("pushservice");
        httpClient.init();
    }


    /**
     * Saves only when dirty, so changes made by subscribe but never sent to the server still reach
     * the file here.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (dirty)
        {
            saveSubscriptions(subscriptionsFile(this), subscriptions);
        }
    }


    /**
     * Linear search by Account equality; false for an empty array.
     */
    private static boolean containsAccount(Account account, Account[] accounts)
    {
        boolean found = false;
        for (Account compare : accounts)
        {
            if (compare.equals(account))
            {
                found = true;
                break;
            }
        }
        return found;
    }


    /**
     * VERIFY_ACCOUNTS, sent when accounts change, removes the subscriptions of accounts no longer
     * on the device and sets dirty so that onDestroy saves the change.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ("org.dmfs.push.VERIFY_ACCOUNTS".equals(intent.getAction()))
        {
            // verify the accounts against the saved accounts
            Logger.debug(TAG, "checking subscriptions");
            Account[] accounts = accountManager.getAccounts();

            // Loops over a copy of the keys so that entries can be removed from the live map.
            for (Account subscriptionAccount : new HashSet<Account>(subscriptions.keySet()))
            {
                if (!containsAccount(subscriptionAccount, accounts))
                {
                    // remove missing accounts
                    subscriptions.remove(subscriptionAccount);
                    dirty = true;
                    Logger.debug(TAG, "Removed subscription for " + subscriptionAccount);
                }
            }

            return;
        }

        // Every other intent is treated as a cloud messaging delivery. Only non-empty extras with
        // message type "gcm" are dispatched.
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty())
        {
            Logger.debug(TAG, extras.toString() + " message type " + messageType);

            extras.getString("from");

            if ("gcm".equals(messageType))
            {
                // handle message
                dispatchToHandlers(extras);
            }

        }
    }


    /**
     * Parses the handler configuration resource into a map from transport URI to handler, then
     * removes handlers whose transport handler reports it is unavailable on this device. Returns
     * null on any XML, I/O or parser error, and the resource parser is closed in every case.
     */
    private static Map<URI, Handler> loadHandlers(Context context, int resId)
    {
        ConfigContext configContext = new ConfigContext(context, null);

        Map<URI, Handler> result = null;

        XmlResourceParser parser = context.getResources().getXml(resId);

        try
        {
            XmlConfigParser xmlConfigParser = new XmlConfigParser(parser, configContext);
            xmlConfigParser.useModel(PushHandlerConfig.MODEL);

            result = (Map<URI, Handler>) xmlConfigParser.parse(PushHandlerConfig.HANDLERS, null, new ParserContext());
            // drop all handlers that are not available on this device
            for (URI transport : new HashSet<URI>(result.keySet()))
            {
                if (!result.get(transport).getTransportHandler().isAvailable(context))
                {
                    result.remove(transport);
                }
            }

        }
        catch (XmlPullParserException e)
        {
            result = null;
        }
        catch (IOException e)
        {
            result = null;
        }
        catch (ParserException e)
        {
            result = null;
        }
        finally
        {
            parser.close();
        }

        return result;
    }


    /**
     * Reads the saved subscriptions with a namespace-aware pull parser. A missing file or any read
     * or parse error is printed, and the result is then an empty map, never null.
     */
    private static Map<Account, AccountSubscription> loadSubscriptions(File file)
    {
        Map<Account, AccountSubscription> result = null;

        XmlPullParserFactory factory;
        try (FileReader reader = new FileReader(file))
        {

            factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(reader);

            XmlConfigParser configParser = new XmlConfigParser(xpp);
            configParser.useModel(SubscriptionConfig.MODEL);

            result = (Map<Account, AccountSubscription>) configParser.parse(SubscriptionConfig.SUBSCRIPTIONS, null, new ParserContext());

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ParserException e)
        {
            e.printStackTrace();
        }

        if (result == null)
        {
            return new HashMap<Account, AccountSubscription>(8);
        }
        else
        {
            return result;
        }
    }


    /**
     * Posts one subscribe request carrying the transport, the topic URLs and the absolute expiry
     * in ms. Returns the set parsed from the response, or null after logging a protocol,
     * redirection or status error; I/O errors reach the caller.
     */
    private static Set<String> requestSubscription(HttpRequestExecutor httpClient, URI subscribeUrl, TransportSelection transport, Set<String> topics,
            long expire) throws IOException
    {
        SubscribeRequest subscribeRequest = new SubscribeRequest(transport, topics, expire);

        Set<String> result = null;

        try
        {
            result = (Set<String>) httpClient.execute(subscribeUrl, new RequestAdapter(new SubscribeRequestHandler(subscribeRequest)),
                    ExecutionOptions.defaults());
        }
        catch (ProtocolError e)
        {
            Logger.error(TAG, "Can't subscribe for push", e);
        }
        catch (ProtocolException e)
        {
            Logger.error(TAG, "Can't subscribe for push", e);
        }
        catch (RedirectionException e)
        {
            Logger.error(TAG, "Can't subscribe for push", e);
        }
        catch (UnexpectedStatusException e)
        {
            Logger.error(TAG, "Can't subscribe for push", e);
        }

        return result;
    }


    /**
     * Sorts a copy of the handlers by descending priority and returns the first one flagged as
     * default, or null if none is. Default handlers with priorities 5 and 10 yield the one with
     * 10.
     */
    private Handler findDefaultHandler()
    {
        List<Handler> handlerList = new ArrayList<Handler>(handlers.values());

        Collections.sort(handlerList, new HandlerPriorityComparator(this));

        Handler defaultHandler = null;

        for (Handler handler : handlerList)
        {
            if (handler.isDefault)
            {
                defaultHandler = handler;
                break;
            }
        }

        return defaultHandler;

    }


    /**
     * Picks the preferred transport if the caller offers it and a handler exists. Otherwise it
     * picks the only offered transport that has a handler, or, among several, the one with the
     * highest priority. If none match but the default transport is offered, it uses the default
     * handler. Null when transports is null or nothing fits.
     */
    private TransportHandler selectTransport(Map<URI, SubscriptionSettings> transports, URI preferedTransport)
    {
        TransportHandler selectedTransport = null;

        if (transports != null)
        {
            if (preferedTransport != null && transports.containsKey(preferedTransport) && handlers.containsKey(preferedTransport))
            {
                selectedTransport = handlers.get(preferedTransport).getTransportHandler();
            }
            else
            {
                Set<URI> availableTransports = new HashSet<URI>(transports.keySet());
                availableTransports.retainAll(handlers.keySet());

                if (availableTransports.size() == 0 && transports.containsKey(SubscriptionSettings.DEFAULT_TRANSPORT))
                {
                    // use default transport
                    Handler defaultHandler = findDefaultHandler();

                    if (defaultHandler != null)
                    {
                        selectedTransport = defaultHandler.getTransportHandler();
                    }
                }
                else if (availableTransports.size() == 1)
                {
                    selectedTransport = handlers.get(availableTransports.iterator().next()).getTransportHandler();
                }
                else if (availableTransports.size() > 1)
                {
                    // pick the handler with the highest priority
                    int currentPrio = Integer.MIN_VALUE;
                    Handler bestHandler = null;
                    for (URI transport : availableTransports)
                    {
                        Handler current = handlers.get(transport);

                        // A strict comparison keeps the first of equal-priority handlers in the
                        // set's iteration order.
                        if (current.priority > currentPrio)
                        {
                            currentPrio = current.priority;
                            bestHandler = current;
                        }
                    }

                    selectedTransport = bestHandler.getTransportHandler();
                }
            }
        }

        return selectedTransport;
    }


    /**
     * Offers the message to every subscription whose recorded transport has a loaded handler. The
     * map lock is held for the whole loop, because iterating a synchronized map's view is not
     * synchronized by itself.
     */
    private void dispatchToHandlers(Bundle extras)
    {
        synchronized (subscriptions)
        {
            for (AccountSubscription subscription : subscriptions.values())
            {
                Handler handler = handlers.get(subscription.getTransport());
                if (handler != null)
                {
                    handler.getTransportHandler().dispatchMessage(subscription, extras, this);
                }
            }
        }
    }


    /**
     * Serializes the whole account map into the file, replacing its content. Errors are printed
     * and not passed to the caller.
     */
    private static void saveSubscriptions(File file, Map<Account, AccountSubscription> accountMap)
    {
        Logger.debug(TAG, "writing account map to " + file.getAbsolutePath());

        try (Writer writer = new FileWriter(file))
        {
            SerializerContext context = new SerializerContext(SubscriptionConfig.MODEL);
            ObjectSerializer serializer = new ObjectSerializer();
            serializer.setOutput(context, writer);
            serializer.serialize(context, SubscriptionConfig.SUBSCRIPTIONS, accountMap);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (SerializerException e)
        {
            e.printStackTrace();
        }

    }

}
