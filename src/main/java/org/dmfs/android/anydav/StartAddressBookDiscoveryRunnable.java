package org.dmfs.android.anydav;

/**
 * Holds the entered user and pass along with its ManualSetupCalendarDiscoveryThread until the runnable is
 * run.
 */
final class StartAddressBookDiscoveryRunnable implements Runnable
{
    final ManualSetupCalendarDiscoveryThread owner;
    private final String username;
    private final String password;


    StartAddressBookDiscoveryRunnable(ManualSetupCalendarDiscoveryThread parent, String user, String pass)
    {
        owner = parent;
        username = user;
        password = pass;
    }


    @Override
    public final void run()
    {
        AuthenticatorActivity activity = owner.activity;
        // The URL is read from the activity when run() executes, not when the runnable is
        // constructed.
        String url = owner.activity.carddavUrl;
        activity.discoverServer(url);
    }
}
