package org.dmfs.caldav.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

import org.dmfs.android.authorityservices.ServiceCallback;
import org.dmfs.android.authorityservices.SyncBinder;

import external.android.provider.TaskLists;

/**
 * Feeds one account's task lists from the given provider authority to a ServiceCallback through
 * one TaskListAdapter, reused while the account stays the same.
 */
@TargetApi(14)
public final class TaskSyncBinder extends Binder implements Loader.OnLoadCompleteListener, SyncBinder
{
    private final String authority;
    private Context context;
    private TaskListAdapter adapter;
    /**
     * Cache the currently selected account
     */
    private Account account;

    /**
     * Held weakly, so a callback that nothing else references stops receiving results.
     */
    private WeakReference<ServiceCallback> callbackRef;

    /**
     * The loader of the latest startSync call.
     */
    private CursorLoader loader;


    /**
     * @param authority
     *         The authority of the task provider.
     */
    public TaskSyncBinder(String authority)
    {
        this.authority = authority;
    }


    /**
     * Update the attached {@link ServiceCallback} with the provided cursor.
     *
     * @param cursor
     *         The new data source.
     */
    private synchronized void updateCursor(Cursor cursor)
    {
        // Once the callback is gone, the new cursor is dropped and no adapter is created.
        ServiceCallback callback = callbackRef.get();
        if (callback != null)
        {
            // The adapter is built once per account and then kept, so toggles that are not yet
            // written survive later cursors.
            if (this.adapter == null || !this.account.equals(this.adapter.account))
            {
                this.adapter = new TaskListAdapter(this.context, this.authority, cursor, this.account);
            }
            else
            {
                this.adapter.changeCursor(cursor);
            }
            callback.onResult(this.authority, this.adapter);
        }
    }


    @Override
    public long getLastSync(Account account)
    {
        AccountManager manager = AccountManager.get(this.context);
        try
        {
            // Long.parseLong(null) throws NumberFormatException, so an account without this entry
            // reports 0.
            return Long.parseLong(manager.getUserData(account, "last_successfull_sync"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }


    @Override
    public void startSync(Context context, Account account, ServiceCallback callback)
    {
        this.context = context;
        this.account = account;

        // remember callback
        this.callbackRef = new WeakReference<ServiceCallback>(callback);

        // The loader of an earlier call stops and closes its cursor, so only the new one feeds the adapter.
        if (this.loader != null)
        {
            this.loader.reset();
        }

        // Get all task lists for the account
        this.loader = new CursorLoader(this.context, TaskLists.getTaskListsUri(this.authority), null, "account_name = ? and account_type = ?", new String[] { account.name,
                account.type }, null);

        // start loader and have this binder as callback
        loader.registerListener(1, this);
        loader.startLoading();
    }


    @Override
    public void onLoadComplete(Loader loader, Object data)
    {
        updateCursor((Cursor) data);
    }
}
