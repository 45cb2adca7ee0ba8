package org.dmfs.android.anydav;

/**
 * Keeps its CalendarDiscoveryThread2 so that run() can reach owner.activity when it is posted.
 */
final class StopRunnable implements Runnable
{
    final CalendarDiscoveryThread2 owner;


    StopRunnable(CalendarDiscoveryThread2 calendarDiscoveryThread2)
    {
        owner = calendarDiscoveryThread2;
    }


    @Override
    public final void run()
    {
        // Calls access$200, unlike the three sibling runnables, which call access$400.
        AuthenticatorActivity.access$200(owner.activity);
    }
}
