package org.dmfs.android.davpush;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * {@link BroadcastReceiver} to receive push messages and forward them to the {@link PushService}.
 */
public class PushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The push intent is forwarded unchanged, so its extras and GCM message type reach
        // PushService.onHandleIntent.
        intent.setComponent(new ComponentName(context, PushService.class));

        // start the service which will do the actual work
        context.startService(intent);

        // Marks the broadcast as handled as soon as the service start has been requested.
        setResultCode(Activity.RESULT_OK);
    }
}
