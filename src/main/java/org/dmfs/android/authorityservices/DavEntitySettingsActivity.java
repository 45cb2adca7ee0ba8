package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import org.dmfs.android.authorityservices.utils.ActionBarActivity;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Lets users edit the properties of an entity.<br>
 * It shows an entity fragment that fills the screen and gets its data from the {@link AuthorityService} that handles the entity.
 * <p>
 * The service is started in {@code onCreate()} and bound in {@code onStart()}.
 * </p>
 * <p>
 * Use {@link #startEditor(Context, Account, Uri, String, Integer)} to launch it.
 * </p>
 */
public class DavEntitySettingsActivity extends ActionBarActivity implements LoadListener {
    private final static String TAG = "debug SyncEntityActivity";

    /**
     * The binder of the settings service.<br>
     */
    DataBinder binder;

    private Intent serviceIntent;
    boolean bound;
    private EntityFragment fragment;
    private boolean serviceStarted = false;
    /**
     * Created once per activity, so bind and unbind in onStart and onStop use the same connection.
     */
    private ServiceConnection serviceConnection = new EntityServiceConnection(this);
    @Retain(key = "org.dmfs.COLOR_HINT")
    private Integer mInitialColor;
    @Retain(key = "org.dmfs.TITLE_HINT")
    private String mInitialTitle;

    /**
     * Start a new entity editor, it will be resolved at runtime to the appropriate activity depending of the receiver account type.
     * 
     * @param context
     *            Simply a {@link Context}.
     * @param account
     *            The {@link Account} that must hold this entity.
     * @param data
     *            {@link Uri} representing this entity to be edited.
     * @param title
     *            The initial {@link String} title.
     * @param color
     *            The initial color {@link Integer} code.
     */
    public static void startEditor(Context context, Account account, Uri data, String title, Integer color) {
        Intent editorIntent = new Intent(Intent.ACTION_EDIT);

        // this category ensures that only an activity for the same account type is resolved
        editorIntent.addCategory("org.dmfs.intent.category." + account.type);
        if ("com.android.calendar".equals(data.getAuthority())) {
            editorIntent.setDataAndType(data, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
        } else {
            editorIntent.setData(data);
        }
        editorIntent.putExtra("org.dmfs.COLOR_HINT", color);
        editorIntent.putExtra("org.dmfs.TITLE_HINT", title);
        // Needed when context is not an Activity, such as a service or the application.
        editorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(editorIntent);
    }

    /**
     * Keeps track of the attached entity fragment and hands it the binder.
     */
    @Override
    public final void onAttachFragment(Fragment attachedFragment) {
        super.onAttachFragment(attachedFragment);
        // If the binder arrived before the fragment, it is handed over now. Otherwise
        // onContentLoaded does it.
        if (attachedFragment instanceof EntityFragment) {
            fragment = (EntityFragment) attachedFragment;
            if (binder != null) {
                fragment.setBinder(binder);
            }
        }
    }

    @Override
    public final void onContentLoaded() {
        if (fragment != null) {
            fragment.setBinder(binder);
        }
    }

    @Override
    public final void onContentFailed() {
        /*
         * Something went wrong with loading
         */
        serviceStarted = true;

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        serviceStarted = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();

        if (data == null) {
            /*
             * We are unable to proceed without a URI
             */
            serviceStarted = false;
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        /*
         * Resolve the settings service for the data
         */
        serviceIntent = AuthorityService.resolveIntent(this, "org.dmfs.action.SETTINGS_MANAGER", data);

        if (serviceIntent == null) {
            serviceStarted = false;
            setResult(RESULT_CANCELED);
            finish();
        } else {
            /*
             * Start the service
             */
            serviceIntent.setData(data);
            startService(serviceIntent);
            serviceStarted = true;

            // Added only on a fresh start. The tag is the fragment's simple class name.
            if (savedInstanceState == null) {
                fragment = EntityFragments.newInstance(mInitialTitle, mInitialColor);
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, fragment.getClass().getSimpleName()).commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the service only if onCreate started it, then releases the binder's loader.
        if (serviceStarted && serviceIntent != null) {
            stopService(serviceIntent);
        }

        if (binder != null) {
            binder.release();
        }
    }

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

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /*
         * Bind to the service started in onCreate()
         */
        bindService(serviceIntent, serviceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();

        /*
         * Save pending changes when the activity stops
         */
        if (binder != null) {
            try {
                binder.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bound) {
            unbindService(serviceConnection);
        }
    }
}
