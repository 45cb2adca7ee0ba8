package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class RefreshRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    RefreshRunnable(ManualSetupCalendarDiscoveryThread discoveryThread)
    {
        owner = discoveryThread;
    }


    @Override
    public final void run()
    {
        // Makes the same call as UpdateRunnable and ResetRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
