package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;

/**
 * Specialization of {@link IBinder} that provide methods for synchronizing content with an {@link AuthorityService} instance.
 * 
 */
public interface SyncBinder extends IBinder {
    /**
     * Start synchronizing the content specified by this {@link SyncBinder}.
     * 
     * @param context
     *            A {@link Context}.
     * @param account
     *            The {@link Account} that holding the entity to be synced.
     * @param callback
     *            A {@link ServiceCallback} instance that will be executed when some results are ready.
     */
    void startSync(Context context, Account account, ServiceCallback callback);

    /**
     * <p>
     * Get the timestamp from the last syncronization in whatever format is appropriate for this authority. If this is not appropriate, return 0.
     * </p>
     * 
     * @param account
     *            The Account that holds the entity to check for its last sync time.
     * @return The last sync time for the given Account
     */
    long getLastSync(Account account);
}
