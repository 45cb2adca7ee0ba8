/*
 * Only the first host passed to execute is resolved. InetAddress.getByName runs in doInBackground,
 * and an UnknownHostException becomes a null address. The listener is held weakly, so once it has
 * been garbage collected the result is dropped.
 */
package org.dmfs.android.autodiscovery;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.dmfs.android.lookup.HostLookupListener;

/**
 * Resolves one host name off the UI thread and reports the result to a HostLookupListener.
 */
public final class HostLookupTask extends AsyncTask
{
    /**
     * Weak reference, so a pending lookup does not keep the listener reachable.
     */
    private final WeakReference activityRef;


    public HostLookupTask(HostLookupListener nameListener)
    {
        activityRef = new WeakReference(nameListener);
    }


    private LookupResult resolveHost(String... hosts)
    {
        // Any further hosts are ignored.
        String host = hosts[0];
        try
        {
            return new LookupResult(this, host, InetAddress.getByName(host));
        }
        catch (UnknownHostException e)
        {
        }
        return new LookupResult(this, host, null);
    }


    @Override
    protected final Object doInBackground(Object... hosts)
    {
        return resolveHost((String[]) hosts);
    }


    @Override
    protected final void onPostExecute(Object result)
    {
        LookupResult lookupResult = (LookupResult) result;
        HostLookupListener listener = (HostLookupListener) activityRef.get();
        if (listener != null)
        {
            listener.onHostResolved(lookupResult.hostName, lookupResult.address);
        }
    }
}
