package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class CalendarProtocolErrorRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    CalendarProtocolErrorRunnable(ManualSetupCalendarDiscoveryThread discoveryThread)
    {
        owner = discoveryThread;
    }


    @Override
    public final void run()
    {
        // Makes the same call as NoSyncableCalendarsRunnable and NoCalendarsFoundRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
