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
        // The server reported a user address that the verifier refused.
        AuthenticatorActivity.showVerificationFailed(owner.activity);
    }
}
