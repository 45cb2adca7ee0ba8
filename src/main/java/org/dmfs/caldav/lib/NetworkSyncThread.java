/*
 * Background thread that polls connectivity once a second for about thirty seconds, then requests
 * a calendar sync for each account of the type named by AccountStrings.ACCOUNT_TYPE that has
 * automatic sync on and sync_on_display_on set to true. If the network never connects it logs and
 * ends without requesting syncs or touching the receiver. Otherwise it stamps the receiver's
 * lastSyncRequest and calls its onSyncRequested while holding the receiver's lock.
 */
package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.dmfs.logging.Logger;

/**
 * A background thread that waits for the network and then requests a sync of the accounts that sync on display on.
 *
 */
final class NetworkSyncThread extends Thread
{
    final OnDisplayReceiver receiver;
    private final Context context;


    public NetworkSyncThread(OnDisplayReceiver onDisplayReceiver, Context context)
    {
        this.receiver = onDisplayReceiver;
        this.context = context;
    }


    @Override
    public void run()
    {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int i = 0;
        // wait for the network to become available (max 30 seconds)
        while (true)
        {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
            {
                // network is available start the sync
                break;
            }

            // i counts failed checks; the 31st failure ends the thread, so with 30 one-second
            // sleeps between checks the wait is about 30 seconds.
            if (++i > 30)
            {
                // network doesn't seem to show up at all
                Logger.debug("org.dmfs.caldav.lib.OnDisplayReceiver", "network not ready after 30 seconds - not syncing");
                return;
            }

            try
            {
                // An interrupt only cuts this sleep short; the failed check still counts and the
                // loop goes on.
                sleep(1000);
            }
            catch (InterruptedException e)
            {
            }
        }
        try
        {
            sleep(333);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        AccountManager manager = AccountManager.get(this.context);
        Account[] accounts = manager.getAccountsByType(this.context.getString(AccountStrings.ACCOUNT_TYPE));
        Bundle bundle = new Bundle();
        // The same bundle, with REQUESTAUTOSYNC true, goes with every sync request.
        bundle.putBoolean("REQUESTAUTOSYNC", true);
        for (Account account : accounts)
        {
            // Boolean.parseBoolean yields false for null or anything but "true" ignoring case, so
            // accounts without the setting are skipped.
            if (ContentResolver.getSyncAutomatically(account, "com.android.calendar")
                    && Boolean.parseBoolean(manager.getUserData(account, "sync_on_display_on")))
            {
                Logger.debug("org.dmfs.caldav.lib.OnDisplayReceiver", "auto-syncing " + account.name);
                ContentResolver.requestSync(account, "com.android.calendar", bundle);
            }
        }
        // Set even when no account qualified, so it marks the time of the attempt, not of a real
        // sync.
        this.receiver.lastSyncRequest = System.currentTimeMillis();
        // onSyncRequested is called while holding the receiver's monitor.
        synchronized (this.receiver)
        {
            this.receiver.onSyncRequested();
        }
    }
}
