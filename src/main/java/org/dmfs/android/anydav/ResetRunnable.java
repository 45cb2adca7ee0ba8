package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class ResetRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    ResetRunnable(ManualSetupCalendarDiscoveryThread discoveryThread)
    {
        owner = discoveryThread;
    }


    @Override
    public final void run()
    {
        // Makes the same call as UpdateRunnable and RefreshRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
