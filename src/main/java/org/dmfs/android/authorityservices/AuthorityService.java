package org.dmfs.android.authorityservices;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.List;

/**
 * <p>
 * Abstract base class of services that hand out binders for authorities and for the settings of entities.
 * </p>
 * <p>
 * The descendant class must have an &lt;intent-filter&gt; to handle the actions org.dmfs.action.AUTHORITY_MANAGER and org.dmfs.action.SETTINGS_MANAGER
 * with matching data, so it can be found by {@link #resolveIntent(Context, String, Uri)}.
 * </p>
 * <p>
 * If more than one service in the package matches, {@link #resolveIntent(Context, String, Uri)} throws an exception.
 * </p>
 */
public abstract class AuthorityService extends Service {
    /**
     * Return the Intent linked with this Service for accomplish the given Action
     * 
     * @param context
     *            used for getting PackageManager
     * @param action
     *            should be org.dmfs.action.AUTHORITY_MANAGER or org.dmfs.action.SETTINGS_MANAGER
     * @param data
     *            the Uri pointing to the data to be manipulated
     * @return The Intent linked with this Service resolved or <code>null</code> if no service was found
     * @throws SecurityException
     *             if more than one Service is resolved
     * @see PackageManager#queryIntentServices(Intent, int)
     */
    public static Intent resolveIntent(Context context, String action, Uri data) {
        // data must not be null; its path and authority decide the MIME type used for matching.
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(action);

        /*
         * Set appropriate MIME type
         */
        if (TextUtils.isEmpty(data.getPath())) {
            /*
             * if Uri has no path it points to the authority itself
             */
            serviceIntent.setDataAndType(data, "vnd.android.cursor.dir/vnd.org.dmfs.authority.mimetype");
        } else {
            /*
             * if Uri pointing to some special resource
             */
            if ("com.android.calendar".equals(data.getAuthority())) {
                serviceIntent.setDataAndType(data, "vnd.android.cursor.item/vnd.org.dmfs.calendar");
            } else {
                serviceIntent.setData(data);
            }
        }

        /*
         * Resolve the Service according to data
         */
        serviceIntent.setPackage(context.getPackageName());
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> serviceLists = packageManager.queryIntentServices(serviceIntent, 0);

        // An ambiguous manifest is reported as an error, not settled by picking one.
        if (serviceLists.size() > 1) {
            throw new SecurityException("Found more than one service to handle edition, check you manifest.");
        }

        if (serviceLists.size() == 0) {
            return null;
        } else {
            ServiceInfo serviceInfo = serviceLists.get(0).serviceInfo;
            // An explicit component makes later start and bind calls reach exactly this service.
            serviceIntent.setComponent(new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name));
        }

        return serviceIntent;
    }

    /**
     * Hook to instantiate the appropriate {@link SyncBinder} for the given authority.
     * 
     * @param authority
     *            The name of the authority.
     * @return A {@link SyncBinder} instance.
     */
    protected abstract SyncBinder createSyncBinder(String authority);

    /**
     * Hook to instantiate the appropriate {@link DataBinder} for the given URI.
     * 
     * @param uri
     *            The URI of the content.
     * @return A {@link DataBinder} instance.
     */
    protected abstract DataBinder createSettingsBinder(Uri uri);

    @Override
    public final IBinder onBind(Intent intent) {

        /*
         * Return correspondent Binder to intent's action
         */
        String action = intent.getAction();
        // The intent must carry an action, because switching on a null string throws
        // NullPointerException. Both known actions also need non-null data.
        switch (action) {
        case "org.dmfs.action.AUTHORITY_MANAGER": {
            /*
             * Create binder by the given authority
             */
            return createSyncBinder(intent.getData().getAuthority());
        }
        case "org.dmfs.action.SETTINGS_MANAGER": {
            /*
             * Create binder by the given Uri
             */
            return createSettingsBinder(intent.getData());
        }
        // Unknown actions return null, so the client receives no binder.
        default: {
            return null;
        }
        }
    }
}
