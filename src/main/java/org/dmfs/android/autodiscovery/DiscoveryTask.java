/*
 * Runs one discovery off the UI thread for SetupActivity. It stores the account's result on the
 * activity, then calls the activity's Discoverer with the activity as listener. On any checked
 * failure the exception is printed and onDiscoveryFinished is called directly, so setup moves on
 * either way. On success, reporting the end is left to the discoverer.
 */
package org.dmfs.android.autodiscovery;

import android.accounts.AuthenticatorException;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.AuthenticationException;

final class DiscoveryTask extends AsyncTask
{
    final SetupActivity activity;
    private final PendingAccount account;


    DiscoveryTask(SetupActivity setupActivity, PendingAccount account)
    {
        activity = setupActivity;
        this.account = account;
    }


    private Void runDiscovery()
    {
        try
        {
            activity.discoveredAccount = account.getResult();

            activity.discovery.discover(account, activity);
            return null;
        }
        catch (AuthenticatorException e)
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
        catch (TimeoutException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (AuthenticationException e)
        {
            e.printStackTrace();
        }
        // Every failure is logged and ends the discovery for the listener.
        activity.onDiscoveryFinished(account);
        return null;
    }


    @Override
    protected final Object doInBackground(Object... params)
    {
        // The execute parameters are ignored; the account comes from the constructor.
        return runDiscovery();
    }


    @Override
    protected final void onPostExecute(Object o)
    {
        // nothing to do
    }

}
