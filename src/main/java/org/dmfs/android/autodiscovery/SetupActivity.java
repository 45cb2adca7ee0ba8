/*
 * Hosts the account setup flow. It starts with AccountNameFragment and swaps in PasswordFragment
 * once a name is entered. Discovery then runs on a DiscoveryTask while progress dialog 1 is shown,
 * and the flow ends by launching a setup or create intent restricted to this package. It binds
 * DiscoveryService in onCreate; DiscoveryConnection fills discovery and discoveryBound. Discovery
 * ends in onProviderFound, which opens setup for each caldavs service, or in onDiscoveryFinished,
 * which opens setup for the account's domain. RESULT_OK from the launched activity finishes this
 * one.
 */
package org.dmfs.android.autodiscovery;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.dmfs.android.asd.handlers.DiscoveryListener;
import org.dmfs.android.asd.handlers.Provider;
import org.dmfs.android.asd.handlers.ProviderService;

public class SetupActivity extends AppCompatActivity implements AccountCallbacks, DiscoveryListener, SetupListener
{
    /**
     * Set and cleared by DiscoveryConnection.
     */
    Discoverer discovery;
    private ServiceConnection discoveryConnection = new DiscoveryConnection(this);
    boolean discoveryBound = false;
    /**
     * Written by DiscoveryTask on its worker thread before discovery starts.
     */
    DiscoveryResult discoveredAccount;


    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(LayoutIds.mainLayout);
        // After recreation the fragment manager restores the existing fragment, so adding one
        // again would stack a second copy.
        if (savedState == null)
        {
            // this is the first start, create the first fragment
            getSupportFragmentManager().beginTransaction().add(
                ViewIds.container,
                new AccountNameFragment()
            ).commit();
        }
        bindService(new Intent(this, DiscoveryService.class), discoveryConnection, BIND_AUTO_CREATE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code keeps this activity open.
        if (resultCode == RESULT_OK)
        {
            finish();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch (id)
        {
            // Id 1 is the wait dialog shown by startDiscovery and dismissed by the discovery
            // callbacks.
            case 1:
                dialog = new ProgressDialog(this);
                dialog.setMessage("Please wait");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }


    @Override
    public final void onAccountNameEntered(String accountname)
    {
        Fragment passwordfragment = new PasswordFragment().setAccountName(accountname);

        // the password fragment is shown and put on the back stack
        getSupportFragmentManager().
            beginTransaction().
            setCustomAnimations(
                TransitionIds.enter, TransitionIds.exit,
                TransitionIds.popEnter, TransitionIds.popExit).
            replace(ViewIds.container, passwordfragment).addToBackStack("auth").
            commit();
    }


    @Override
    @SuppressLint("NewApi")
    public final void startDiscovery(PendingAccount account)
    {
        // The dialog is not cancelable, so it stays up until a discovery callback dismisses it.
        showDialog(1);
        DiscoveryTask discoveryTask = new DiscoveryTask(this, account);
        // THREAD_POOL_EXECUTOR keeps discovery from queuing behind other AsyncTasks started with
        // plain execute(), such as host lookups.
        discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (discoveryBound)
        {
            unbindService(discoveryConnection);
        }
    }


    @Override
    public final void onDiscoveryFinished(PendingAccount account)
    {
        try
        {
            // dismissDialog throws when dialog 1 was never shown, so the exception is ignored.
            dismissDialog(1);
        }
        catch (Exception e)
        {
        }
        Uri setup_request = null;
        try
        {
            String accountdomain = discovery.getDomain(account.getResult().accountName);
            if (!TextUtils.isEmpty(accountdomain))
            {
                setup_request = Uri.parse("caldavs://" + accountdomain);
            }
        }
        catch (InterruptedException e)
        {
        }
        catch (ExecutionException e)
        {
        }
        onSetupRequested(account, setup_request);
    }


    @Override
    public final void onProviderFound(PendingAccount account, Provider provider)
    {
        try
        {
            dismissDialog(1);
        }
        catch (Exception e)
        {
        }
        Log.v("ServiceDiscovery", "Found service " + provider.name);
        Iterator i = provider.services.iterator();
        while (i.hasNext())
        {
            ProviderService service = (ProviderService) i.next();
            // Only caldavs services lead to setup; each match starts its own setup activity.
            if (service.url.getScheme().equals("caldavs"))
            {
                try
                {
                    // The URI is rebuilt from its parts with the user info left out, and
                    // toASCIIString encodes any non-ASCII characters.
                    Intent setup = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT",
                        Uri.parse(
                            new URI(
                                service.url.getScheme(),
                                null,
                                service.url.getHost(),
                                service.url.getPort(),
                                service.url.getPath(),
                                service.url.getQuery(),
                                service.url.getFragment()).toASCIIString()));
                    // If getResult throws, the exception is printed and no intent is started for
                    // this service.
                    setup.putExtra("auth_secret", account.getResult().secret);
                    setup.setPackage(getPackageName());
                    startActivityForResult(setup, 0);
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (ExecutionException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public final void onSetupRequested(PendingAccount account, android.net.Uri uri)
    {
        Intent setup;
        if (uri != null)
        {
            setup = new Intent("org.dmfs.authenticator.action.SETUP_ACCOUNT", uri);
        }
        else
        {
            setup = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT", Uri.parse("password:"));
        }

        // The secret is attached only when isDone reports true; otherwise the intent carries no
        // auth_secret.
        if (account != null && account.isDone())
        {
            try
            {
                setup.putExtra("auth_secret", account.getResult().secret);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
        }

        // setPackage keeps the intent within this app, even if another app handles the same
        // action.
        setup.setPackage(getPackageName());

        startActivityForResult(setup, 0);
    }
}
