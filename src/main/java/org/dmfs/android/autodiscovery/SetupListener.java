/*
 * Callbacks from AccountNameFragment to its parent fragment or activity.
 */
package org.dmfs.android.autodiscovery;

import android.net.Uri;

public interface SetupListener
{
    public void onAccountNameEntered(String accountname);

    public void onSetupRequested(PendingAccount account, Uri uri);
}
