/*
 * Keeps the Google Cloud Messaging sender IDs, and the registration ID obtained for them, in a
 * private SharedPreferences file used by the single instance. Sender IDs are stored as one sorted,
 * comma-joined string. Adding a new ID, or removing the last copy of one, deletes the stored
 * registration ID. getRegistrationId reuses the stored ID only if it was saved under the current
 * app version code. Otherwise it registers the whole joined sender list with GCM and stores the
 * result together with that version.
 */
package org.dmfs.android.davpush.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dmfs.android.davpush.PushRegistry;

/**
 * Manages Google Cloud Messaging sender IDs and registration IDs.
 *
 */
public final class GcmRegistry implements PushRegistry
{

    /**
     * Preference keys for the joined sender IDs, the last registration ID, and the app version
     * code that ID was obtained under.
     */
    private final static String GCM_SENDER_IDS = "gcm_sender_ids";
    private final static String GCM_REGISTRATION_ID = "gcm_registration_id";
    private final static String GCM_REGISTRATION_ID_APP_VERSION = "gcm_registration_id_app_version";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static GcmRegistry instance;

    private final Context context;
    private final SharedPreferences preferences;


    private GcmRegistry(Context context)
    {
        this.context = context;
        // The file name is built from the package name, so every user of the instance reads and
        // writes the same stored IDs.
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_gcm_push_preferences", Context.MODE_PRIVATE);
    }


    /**
     * Registers the comma-joined sender IDs with GCM. A non-null result is stored with the current
     * version code, so getRegistrationId can later tell whether the app was updated. commit writes
     * synchronously, so the ID is stored before the method returns. An IOException is printed and
     * yields null, and nothing is stored.
     */
    private static String registerWithGcm(Context context, SharedPreferences preferences, String senderIds)
    {
        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

            String registrationId = gcm.register(senderIds);

            if (registrationId != null)
            {
                // store the registration id
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(GCM_REGISTRATION_ID, registrationId);
                editor.putInt(GCM_REGISTRATION_ID_APP_VERSION, getAppVersion(context));
                editor.commit();
            }

            return registrationId;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sorts the given list in place and then joins it with commas, so the stored string does not
     * depend on insertion order. For example, ["b", "a"] becomes "a,b" and an empty list becomes
     * "". The capacity assumes about 16 characters per ID.
     */
    private static String joinSenderIds(List<String> senderIds)
    {
        Collections.sort(senderIds);
        StringBuilder builder = new StringBuilder(senderIds.size() * 16);

        boolean first = true;
        for (String senderId : senderIds)
        {
            if (first)
            {
                first = false;
            }
            else
            {
                builder.append(',');
            }
            builder.append(senderId);
        }
        return builder.toString();
    }


    /**
     * Synchronized so that concurrent first calls create only one instance. The context of the
     * first call is kept, and later contexts are ignored.
     */
    public static synchronized GcmRegistry getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GcmRegistry(context);
        }
        return instance;
    }


    /**
     * Returns versionCode, or 0 if the own package cannot be found. getRegistrationId reads a
     * missing stored version as -1, so an unsaved version never matches this fallback.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }


    /**
     * Reverses joinSenderIds: "a,b" gives [a, b]. Null or "" gives an empty list. The result is
     * always a mutable ArrayList, because the callers add to it and remove from it.
     */
    private static List<String> splitSenderIds(String allSenderIds)
    {
        List<String> result;
        if (allSenderIds == null || allSenderIds.length() == 0)
        {
            result = new ArrayList<String>(8);
        }
        else
        {
            String[] ids = allSenderIds.split(",");
            result = new ArrayList<String>(ids.length);
            for (String id : ids)
            {
                result.add(id);
            }
        }
        return result;
    }


    @Override
    public boolean isAvailable()
    {
        // Only a SUCCESS status counts as available; every other status from Play services reports
        // false.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }


    /**
     * Add a sender-id to the registry.
     *
     * @param senderId
     *         The new sender-id.
     *
     * @return {@code true} if the sender-id wasn't stored before, {@code false} otherwise.
     */
    public boolean addSenderId(String senderId)
    {
        if (!TextUtils.isEmpty(senderId))
        {
            List<String> senderIds = splitSenderIds(preferences.getString(GCM_SENDER_IDS, null));
            // changed is decided before the add, and the ID is appended even if it is already
            // present.
            boolean changed = !senderIds.contains(senderId);
            senderIds.add(senderId);

            String joinedSenderIds = joinSenderIds(senderIds);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(GCM_SENDER_IDS, joinedSenderIds);
            // Removing the stored registration ID makes the next getRegistrationId call register
            // the new sender list with GCM.
            if (changed)
            {
                // the senderId has CHANGED
                editor.remove(GCM_REGISTRATION_ID);
            }
            // apply writes to disk asynchronously and commit blocks until the write finishes. In
            // both cases the in-memory preferences change at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                editor.apply();
            }
            else
            {
                editor.commit();
            }

            return changed;
        }

        return false;
    }


    public String getRegistrationId()
    {
        String allSenderIds = preferences.getString(GCM_SENDER_IDS, null);

        // With no sender ID there is nothing to register, so null is returned without contacting
        // GCM.
        if (!TextUtils.isEmpty(allSenderIds))
        {
            // there is at least one sender ID

            // Check if the app was updated since the registration ID was stored.
            int registeredVersion = preferences.getInt(GCM_REGISTRATION_ID_APP_VERSION, -1);
            int currentVersion = getAppVersion(context);
            // For example, an ID stored under version 3 is not reused after an update to version
            // 4.
            if (registeredVersion == currentVersion)
            {
                String registrationId = preferences.getString(GCM_REGISTRATION_ID, null);
                if (registrationId != null)
                {
                    return registrationId;
                }

                // fall-through
            }
            // otherwise we have to re-register the sender IDs
            // and try to fetch a new registration ID from GCM

            String registrationId = registerWithGcm(context, preferences, allSenderIds);

            // A failed registration falls through to the final null.
            if (registrationId != null)
            {
                return registrationId;
            }
        }

        return null;
    }


    public boolean removeSenderId(String senderId)
    {
        if (!TextUtils.isEmpty(senderId))
        {
            List<String> senderIds = splitSenderIds(preferences.getString(GCM_SENDER_IDS, null));

            // List.remove takes out only the first occurrence. If "a,a" is stored, removing "a"
            // leaves one "a", and removedSenderId stays false.
            boolean removedOne = senderIds.remove(senderId);

            boolean removedSenderId = removedOne && !senderIds.contains(senderId);

            // The list is written back even when nothing was removed, which also re-sorts it.
            String joinedSenderIds = joinSenderIds(senderIds);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(GCM_SENDER_IDS, joinedSenderIds);

            if (removedSenderId)
            {
                // the senderId has CHANGED
                editor.remove(GCM_REGISTRATION_ID);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                editor.apply();
            }
            else
            {
                editor.commit();
            }

            return removedSenderId;
        }

        return false;
    }
}
