/*
 * Shows all authorities of one account: an AuthorityController fragment fills the container under
 * a toolbar that serves as the action bar. The account comes from the retained mAccount field,
 * stored under the key "account", and its name becomes the title. Pressing up returns RESULT_OK
 * and finishes.
 */
package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Activity to view all authorities for an account.
 * 
 * @see org.dmfs.android.authorityservices.AuthorityController
 * @see org.dmfs.android.authorityservices.LayoutIds
 * @see org.dmfs.android.authorityservices.ViewIds
 * 
 */
public class AuthoritiesViewActivity extends ActionBarActivity {
    private android.support.v4.app.FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityLayout);

        fragmentManager = getSupportFragmentManager();
        // The controller is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            AuthorityController controller = AuthorityController.forAccount(mAccount);
            fragmentManager.beginTransaction().replace(ViewIds.fragmentContainer, controller).commit();
        }

        /**
         * use the toolbar as action bar and show the account name as title
         */

        setSupportActionBar((Toolbar)findViewById(ViewIds.toolbar));
        // The up arrow is enabled only on Honeycomb or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This throws if no account was retained under "account", since mAccount would be null.
        getSupportActionBar().setTitle(mAccount.name);
    }

    @Retain(key = "account")
    private Account mAccount;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_OK);
                finish();
                consumed = true;
                break;
        }

        // Items other than home go to the superclass.
        return consumed ? true : super.onOptionsItemSelected(item);
    }

}
