/*
 * Manages one binding to the service found for a content authority and starts a sync on that
 * service as soon as it connects. bind and unbind update two flags, connecting and bound, under
 * the object's lock, so only one bind can be pending and a binding is released only when one
 * exists. onServiceConnected moves the state from connecting to bound, keeps the binder and passes
 * the context, account and callback to it.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

final class AuthorityServiceConnection implements ServiceConnection
{
    final AuthorityController controller;
    SyncBinder binder;
    private boolean bound;
    private boolean connecting;
    private final Context context;
    private final String authority;
    private final Account account;
    private final ServiceCallback callback;

    private final Intent serviceIntent;


    public AuthorityServiceConnection(AuthorityController controller, Context context, Account account, String authority, ServiceCallback callback)
    {
        this.controller = controller;
        bound = false;
        connecting = false;
        this.context = context;
        this.authority = authority;
        this.account = account;
        this.callback = callback;
        serviceIntent = AuthorityService.resolveIntent(controller.getContext(), "org.dmfs.action.AUTHORITY_MANAGER",
                Uri.parse(String.format("content://%s", authority)));
    }


    public final void bind()
    {
        synchronized (this)
        {
            // Skips binding while a bind is pending, while already bound, or when no service
            // matched the intent.
            if (!connecting && !bound && serviceIntent != null)
            {
                connecting = true;
                context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            }
        }
    }


    public final void unbind()
    {
        synchronized (this)
        {
            // A binding that has not connected yet is released too.
            if (bound || connecting)
            {
                try
                {
                    context.unbindService(this);
                    // Cleared only if unbinding succeeds, so a swallowed exception leaves the
                    // connection marked as bound or connecting.
                    bound = false;
                    connecting = false;
                }
                catch (NullPointerException e)
                {
                    // unbinding may throw a NullPointerException, it's ignored
                }
            }
        }
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        synchronized (this)
        {
            // The cast needs the service to return a SyncBinder. The sync starts right away, while
            // the lock is still held.
            binder = (SyncBinder) service;
            bound = true;
            connecting = false;
            binder.startSync(context, account, callback);
        }
    }


    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        synchronized (this)
        {
            // Only bound is cleared, so a later bind call can bind again, while binder still
            // points to the old instance.
            bound = false;
        }
    }
}
