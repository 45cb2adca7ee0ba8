package org.dmfs.android.anydav;

/**
 * Keeps its CalendarDiscoveryThread2 so that run() can reach owner.activity when it is posted.
 */
final class UpdateRunnable implements Runnable
{
    final CalendarDiscoveryThread2 owner;


    UpdateRunnable(CalendarDiscoveryThread2 parent)
    {
        owner = parent;
    }


    @Override
    public final void run()
    {
        // Makes the same call as RefreshRunnable and ResetRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
