package org.dmfs.android.autodiscovery;

/**
 * Layout ids for the setup activity, the password screen and the name screen.
 */
public final class LayoutIds
{
    public static final int mainLayout;
    public static final int passwordLayout;
    public static final int nameLayout;
    static
    {
        mainLayout = 2130968611;
        passwordLayout = 2130968653;
        nameLayout = 2130968654;
    }
}
