/*
 * Links SetupActivity to DiscoveryService: on connect it stores the binder's Discoverer and sets
 * discoveryBound, and on disconnect it clears both, so SetupActivity.onDestroy unbinds only while
 * connected.
 */
package org.dmfs.android.autodiscovery;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class DiscoveryConnection implements ServiceConnection
{
    final SetupActivity activity;


    DiscoveryConnection(SetupActivity setupActivity)
    {
        activity = setupActivity;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
        activity.discovery = ((DiscoveryBinder) binder).getDiscoverer();
        activity.discoveryBound = true;
    }


    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        activity.discovery = null;
        activity.discoveryBound = false;
    }
}
