package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class UpdateRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    UpdateRunnable(ManualSetupCalendarDiscoveryThread parent)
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
