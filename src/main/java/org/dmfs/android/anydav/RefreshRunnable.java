package org.dmfs.android.anydav;

/**
 * Keeps its CalendarDiscoveryThread2 so that run() can reach owner.activity when it is posted.
 */
final class RefreshRunnable implements Runnable
{
    final CalendarDiscoveryThread2 owner;


    RefreshRunnable(CalendarDiscoveryThread2 calendarDiscoveryThread2)
    {
        owner = calendarDiscoveryThread2;
    }


    @Override
    public final void run()
    {
        // Makes the same call as UpdateRunnable and ResetRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
