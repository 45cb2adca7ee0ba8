package org.dmfs.android.authorityservices;

final class ConnectRunnable implements Runnable
{
    final AuthorityController controller;


    ConnectRunnable(AuthorityController controller)
    {
        this.controller = controller;
    }


    @Override
    public final void run()
    {
        // Does nothing for connections that are already bound or pending.
        for (AuthorityServiceConnection serviceConnection : controller.serviceConnections)
        {
            serviceConnection.bind();
        }

    }
}
