package org.dmfs.android.authorityservices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import org.dmfs.xml.DataKey;

/**
 * A binder that exposes one entity's values by DataKey. Values must be loaded through startLoading
 * before reading or writing. Changes are held until flush, and release ends loading when the
 * client is done.
 */
public interface DataBinder extends IBinder {
    /**
     * Return an instance of Drawable representing the resource where datas fetched from
     *
     * @param context
     *            The context used for getting drawable
     * @return A Drawable to be displayed as icon in the View
     */
    Drawable getIcon(Context context);

    /**
     * Get the value for the given key.
     *
     * @param key
     *            The {@link DataKey} of value to get.
     *
     * @return The value found or <code>null</code> if none.
     */
    Object getValue(DataKey key);

    /**
     * Set a new value for the given key.
     *
     * @param key
     *            The {@link DataKey} of the value to set.
     * @param value
     *            The new value.
     *
     * @return The old value or <code>null</code>.
     */
    Object setValue(DataKey key, Object value);

    /**
     * Submit all pending changes.
     */
    void flush();

    /**
     * Load the data of this binder instance.
     * <p>
     * The given {@link LoadListener} receives a callback when the loading is completed or has failed.
     * </p>
     */
    void startLoading(LoadListener listener);

    /**
     * Check whether a given key is editable or not.
     *
     * @param key
     *            The {@link DataKey} to check.
     * @return <code>true</code> if the key is writable.
     */
    boolean isEditable(DataKey key);

    /**
     * Release the loader instance and related components.
     */
    void release();

}
