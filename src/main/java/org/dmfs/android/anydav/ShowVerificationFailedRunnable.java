package org.dmfs.android.anydav;

/**
 * Keeps its ManualSetupCalendarDiscoveryThread so that run() can reach owner.activity when it is posted.
 */
final class ShowVerificationFailedRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;


    ShowVerificationFailedRunnable(ManualSetupCalendarDiscoveryThread discoveryThread)
    {
        owner = discoveryThread;
    }


    @Override
    public final void run()
    {
        // The server reported a user address that the verifier refused.
        AuthenticatorActivity.showVerificationFailed(owner.activity);
    }
}
