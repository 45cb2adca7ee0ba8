/*
 * Links a PushClient to its bound service. On connection the binder is cast to PushService, which
 * works only if the binder implements that interface, and the client is marked bound. On
 * disconnection only the service is cleared, and bound stays true.
 */
package org.dmfs.android.davpush.properties;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ClientConnection implements ServiceConnection
{
    final PushClient client;


    ClientConnection(PushClient client)
    {
        this.client = client;
    }


    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        client.service = (PushService) service;
        client.bound = true;
    }


    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        client.service = null;
    }
}
