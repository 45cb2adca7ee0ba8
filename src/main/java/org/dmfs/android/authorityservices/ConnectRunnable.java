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
        // Does nothing if the connection is already bound or a bind is pending.
        controller.serviceConnection.bind();

    }
}
