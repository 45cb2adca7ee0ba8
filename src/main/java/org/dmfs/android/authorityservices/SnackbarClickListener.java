/*
 * On a click, turns on automatic sync for all accounts through ContentResolver, then shows a short
 * snackbar message anchored to the view given at construction.
 */
package org.dmfs.android.authorityservices;

import android.content.ContentResolver;
import android.support.design.widget.Snackbar;
import android.view.View;

final class SnackbarClickListener implements View.OnClickListener
{
    final AuthorityController controller;
    private final View anchorView;


    SnackbarClickListener(AuthorityController controller, View anchorView)
    {
        this.controller = controller;
        this.anchorView = anchorView;
    }


    @Override
    public final void onClick(View v)
    {
        ContentResolver.setMasterSyncAutomatically(true);
        Snackbar.make(anchorView, MessageIds.masterSyncDisabled, Snackbar.LENGTH_SHORT).show();

    }
}
