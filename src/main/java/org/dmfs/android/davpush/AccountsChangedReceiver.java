package org.dmfs.android.davpush;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Fires off a message to {@link PushService} to verify the subscriptions, so subscriptions of accounts that no longer exist are removed.
 */
public class AccountsChangedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // verify the accounts against the saved accounts
        Intent serviceIntent = new Intent("org.dmfs.push.VERIFY_ACCOUNTS");
        // The explicit component sends this action only to PushService, whose onHandleIntent
        // checks the same action string.
        serviceIntent.setComponent(new ComponentName(context, PushService.class));

        context.startService(serviceIntent);
    }
}
