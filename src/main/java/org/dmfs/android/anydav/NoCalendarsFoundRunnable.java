package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class NoCalendarsFoundRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    NoCalendarsFoundRunnable(ManualSetupCalendarDiscoveryThread discoveryThread)
    {
        owner = discoveryThread;
    }


    @Override
    public final void run()
    {
        // Makes the same call as NoSyncableCalendarsRunnable and CalendarProtocolErrorRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
