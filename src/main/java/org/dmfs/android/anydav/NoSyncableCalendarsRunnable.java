package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class NoSyncableCalendarsRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    NoSyncableCalendarsRunnable(ManualSetupCalendarDiscoveryThread parent)
    {
        owner = parent;
    }


    @Override
    public final void run()
    {
        // Makes the same call as NoCalendarsFoundRunnable and CalendarProtocolErrorRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
