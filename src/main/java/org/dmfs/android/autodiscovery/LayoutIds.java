/*
 * Maps the setup screens to their layout resources: the activity container, the password step and
 * the account-name step.
 */
package org.dmfs.android.autodiscovery;

import com.dorrinia.connect.sync.R;

public final class LayoutIds
{
    public static final int mainLayout;
    public static final int passwordLayout;
    public static final int nameLayout;
    static
    {
        mainLayout = R.layout.setup_activity;
        passwordLayout = R.layout.setup_password;
        nameLayout = R.layout.setup_account_name;
    }
}
