package org.dmfs.android.anydav;

/**
 * Keeps its CalendarDiscoveryThread2 so that run() can reach owner.activity when it is posted.
 */
final class ResetRunnable implements Runnable
{
    final CalendarDiscoveryThread2 owner;


    ResetRunnable(CalendarDiscoveryThread2 calendarDiscoveryThread2)
    {
        owner = calendarDiscoveryThread2;
    }


    @Override
    public final void run()
    {
        // Makes the same call as UpdateRunnable and RefreshRunnable.
        AuthenticatorActivity.showProtocolError(owner.activity);
    }
}
