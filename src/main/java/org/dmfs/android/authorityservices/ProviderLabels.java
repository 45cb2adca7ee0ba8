package org.dmfs.android.authorityservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * This class tries to resolve content provider labels.
 * 
 * It returns null if the package manager couldn't find a label.
 */
public final class ProviderLabels {
    public static String getProviderLabel(Context context, String authority) {
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);
        // Null when no provider is registered for the authority.
        if (providerInfo == null) {
            return null;
        }
        CharSequence providerLabel = providerInfo.loadLabel(packageManager);
        // An empty label counts as missing, so callers only need to check for null.
        return providerLabel == null || providerLabel.length() == 0 ? null : providerLabel.toString();
    }
}
