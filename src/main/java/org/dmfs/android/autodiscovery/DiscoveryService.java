/*
 * Runs service discovery for an account name through a list of handler factories parsed from an
 * XML resource named in this service's manifest metadata. lookupService and discover both create a
 * fresh handler from each factory in list order. lookupService stops at the first handler that
 * names a service. discover calls every handler and calls onDiscoveryFinished itself only when
 * none of them returned true. handlers and tracer are set up in onCreate, and clients reach the
 * service through the DiscoveryBinder from onBind.
 */
package org.dmfs.android.autodiscovery;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.asd.handlers.DiscoveryListener;
import org.dmfs.android.asd.handlers.HandlerFactory;
import org.dmfs.android.asd.handlers.Provider;
import org.dmfs.android.authenticator.Authentication;
import org.dmfs.android.authenticator.AuthenticatorFactory;
import org.dmfs.android.authenticator.HttpAuthentication;
import org.dmfs.android.xml.ConfigContext;
import org.dmfs.apachehttp.Tracer;
import org.dmfs.apachehttp.TracerSession;
import org.dmfs.xmlobjects.pull.ParserContext;
import org.dmfs.xmlobjects.pull.XmlConfigParser;

public class DiscoveryService extends Service implements Discoverer
{
    /**
     * Raw list of HandlerFactory objects in config order; that order decides which handler's
     * service name lookupService returns.
     */
    private List handlers;
    private IBinder binder = new DiscoveryBinder(this);
    private Tracer tracer;


    @Override
    public final String lookupService(String accountname)
    {
        String domain = getDomain(accountname);
        Iterator i = handlers.iterator();
        while (i.hasNext())
        {
            // The domain may be null when the name has none; it is passed to each handler
            // unchanged.
            String service = ((HandlerFactory) i.next()).createHandler(this).getServiceName(domain);
            if (service != null)
            {
                return service;
            }
        }
        return null;
    }


    @Override
    public final void discover(PendingAccount account, DiscoveryListener discoveryListener) throws InterruptedException, TimeoutException
    {
        // Collects whether any handler took on reporting the end of discovery.
        boolean run = false;
        try
        {
            TracerSession session = tracer.newSession();

            if (account != null)
            {
                // Waits at most 30000 milliseconds; the auth scheme and token of the result choose
                // and seed the authentication.
                DiscoveryResult discoveryResult = account.waitForResult(30000 * 1, TimeUnit.MILLISECONDS);
                Authentication auth = AuthenticatorFactory.getInstance(this, discoveryResult.authScheme).sessionFromToken(discoveryResult.authToken);

                // Only HTTP authentication is applied, to the session's client, before any handler
                // runs.
                if (auth instanceof HttpAuthentication)
                {
                    ((HttpAuthentication) auth).getHttpAuthenticator(this).authenticate((AbstractHttpClient) session.getClient());
                }
            }

            Iterator i = handlers.iterator();
            while (i.hasNext())
            {
                // Uses |= rather than || so that every handler is still called after one returns
                // true.
                run |= ((HandlerFactory) i.next()).createHandler(this).discover(session, account, discoveryListener);
            }

        }
        catch (IllegalStateException e)
        {
            // the tracer can't set up TLS (trust store or algorithm missing)
            e.printStackTrace();
        }
        // If no handler returned true, the listener is told here that discovery finished. After a
        // TLS setup failure this still happens unless some handler had
        // already returned true.
        if (!run)
        {
            discoveryListener.onDiscoveryFinished(account);
        }
    }


    @Override
    public final String getDomain(String accountname)
    {
        int at = accountname.indexOf('@');

        if (at < 0 || at == accountname.length() - 1 || accountname.indexOf('.') < 0)
        {
            return null;
        }

        return accountname.substring(at + 1);
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            ComponentName cn = new ComponentName(this, DiscoveryService.class);
            ServiceInfo sinfo = getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            // The metadata value is the resource id of the XML handler config; 0 means no config
            // is named.
            int config = sinfo.metaData.getInt("org.dmfs.asd.HANDLER_CONFIG", 0);
            if (config != 0)
            {
                XmlResourceParser xml = getResources().getXml(config);
                XmlConfigParser config_parser = new XmlConfigParser(xml, new ConfigContext(this, null));
                config_parser.useModel(Provider.xmlConverter);
                handlers = (List) config_parser.parse(HandlerFactory.discoveryHandlersConfig, null, new ParserContext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Created and started after the try block, so it runs even when reading the config failed.
        tracer = new Tracer();
        tracer.setName("autodiscovery");
        tracer.start();
    }
}
