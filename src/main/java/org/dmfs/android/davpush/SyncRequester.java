/*
 * Requests a sync for an authority of one account subscription.
 */
package org.dmfs.android.davpush;

import org.dmfs.android.davpush.config.AccountSubscription;

public interface SyncRequester
{
    public void requestSync(AccountSubscription subscription, String authority);
}
