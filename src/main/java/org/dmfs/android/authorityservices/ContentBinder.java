package org.dmfs.android.authorityservices;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.dmfs.android.authorityservices.operations.AuthorityKeys;
import org.dmfs.android.data.columns.ColumnHandler;
import org.dmfs.xml.DataKey;

/**
 * A base implementation of {@link DataBinder} that uses a cursor loader to load data and handles updates to the content. This implementation relays
 * on {@link ColumnHandler} to move data to and from a {@link Cursor} or {@link ContentValues}. Subclasses need to provide a URI that points to the content,
 * and {@link ColumnHandler}s that define how properties and values are read and written.
 *
 */
public abstract class ContentBinder extends Binder implements android.support.v4.content.Loader.OnLoadCompleteListener, DataBinder {
    /**
     * A weak reference, so the binder does not keep the service alive. Calls that need it throw if
     * it is gone.
     */
    protected final WeakReference serviceRef;
    protected Uri uri;
    private android.support.v4.content.CursorLoader loader;
    private LoadListener listener;

    /**
     * A place to store loaded values.
     */
    private Map loadedValues = new HashMap(16);

    /**
     * A place to store pending values. When a value got changed on loaded Content, it goes here until flushed to the database.
     */
    private Map pendingValues = new HashMap(16);

    /**
     * Whether the content has been loaded. If <code>false</code> and the content has not been loaded, we throw an execption for all getValue() and setValue()
     * calls.
     */
    private boolean loaded = false;

    /**
     * Initialize this ContentBinder with a viable Uri for retrieve datas.
     *
     * @param service
     *            The {@link Service} used to load and update the content. Can't be <code>null</code>.
     * @param uri
     *            The Uri of resource that should be managed by this binder. Can't be <code>null</code>.
     */
    public ContentBinder(Service service, Uri uri) {
        if (service == null) {
            throw new IllegalArgumentException("The given service must not be null.");
        }

        if (uri == null) {
            throw new IllegalArgumentException("The given uri must not be null.");
        }

        serviceRef = new WeakReference(service);
        this.uri = uri;
    }

    @Override
    public Drawable getIcon(Context context) {
        return null;
    }

    /**
     * Pending edits hide loaded values. Throws until the first load has finished.
     */
    @Override
    public final Object getValue(DataKey key) {
        if (!loaded) {
            throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
        }

        if (pendingValues.containsKey(key)) {
            return pendingValues.get(key);
        }

        if (loadedValues.containsKey(key)) {
            return loadedValues.get(key);
        }

        return null;
    }

    @Override
    public final Object setValue(DataKey key, Object newValue) {
        if (!loaded) {
            throw new IllegalStateException("Data is not loaded yet. Register an OnContentLoadedListener to the service to get informed about it.");
        }

        // Writes to keys that are not editable are ignored, and the current value is returned.
        if (!isEditable(key)) {
            return getValue(key);
        }

        Object oldValue = loadedValues.get(key);
        // Setting the loaded value again drops the pending edit and returns the loaded value.
        // Otherwise the previous pending value is returned, or null if there was none. Loaded "A":
        // set "B" returns null, set "C" returns "B", set "A" returns "A".
        if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
            // the value is back to the loaded value, remove it from the pending values
            pendingValues.remove(key);
        } else {
            oldValue = pendingValues.put(key, newValue);
        }

        return oldValue;
    }

    @Override
    public boolean isEditable(DataKey key) {
        return true;
    }

    /**
     * Does nothing when there are no edits. Otherwise it needs the service and the loaded account.
     */
    @Override
    public final void flush() {
        if (pendingValues.size() == 0) {
            return;
        }

        Service service = (Service) serviceRef.get();
        if (service == null) {
            throw new IllegalStateException("Not connected to service.");
        }

        ContentValues values = new ContentValues(10);

        // prepare values
        Map handlers = getColumnHandlers();

        Iterator keyValue = pendingValues.entrySet().iterator();

        while (keyValue.hasNext()) {
            Entry entry = (Entry) keyValue.next();

            ColumnHandler handler = (ColumnHandler) handlers.get(entry.getKey());
            if (handler != null) {
                // Each handler gets the whole pending map and picks its own values from it.
                handler.store(pendingValues, values);
            }
        }

        // add pending operations flag
        ColumnHandler pendingOperationsHandler = (ColumnHandler) handlers.get(AuthorityKeys.pendingOperations);
        if (pendingOperationsHandler != null) {
            pendingOperationsHandler.store(pendingValues, values);
        }

        // If no handler wrote anything, the pending values are kept and nothing is written.
        if (values.size() != 0) {
            // write changes
            service.getContentResolver().update(getContentUri(), values, null, null);
            if (shouldRequestSync(values)) {
                // now inform the sync adapter to do its work
                Bundle extras = new Bundle();
                extras.putBoolean("org.dmfs.SYNC_PENDING_OPERATIONS", true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                // The account comes from getValue, so the data must be loaded, and it is read
                // before pending values are cleared.
                ContentResolver.requestSync((Account) getValue(AuthorityKeys.account), uri.getAuthority(), extras);
            }

            // copy the pending values to loadedValues
            loadedValues.putAll(pendingValues);

            // and clear pending values
            pendingValues.clear();
        }
    }

    /**
     * Handling the results from the given {@link android.support.v4.content.Loader}.
     *
     * @param finishedLoader
     *            The loader holding a new (or updated) {@link Cursor}.
     * @param rawData
     *            The {@link Cursor} containing the query's results.
     */
    @Override
    public final void onLoadComplete(android.support.v4.content.Loader finishedLoader, Object rawData) {
        Cursor data = (Cursor) rawData;

        // 1 is the same value passed in startLoading; results tagged otherwise are ignored.
        if (finishedLoader == null || 1 != finishedLoader.getId()) {
            return;
        }

        /*
         * Move to first record by convention; a cursor without rows means the entity is gone
         */
        if (data != null && data.moveToFirst()) {
            // Set before the handlers run, so getValue and setValue work after any cursor with a
            // row, even if nothing changed.
            loaded = true;

            // initialize the columns

            boolean changed = false; // we call onContentLoaded only if changes occurred.

            Iterator handlerIt = getColumnHandlers().entrySet().iterator();
            while (handlerIt.hasNext()) {
                Entry entry = (Entry) handlerIt.next();

                // whether a user interface update is needed depends on changes. We collect this information by
                // OR'ing all return values into changed
                changed |= ((ColumnHandler) entry.getValue()).load(data, loadedValues);
            }

            // A reload with unchanged data does not notify the listener.
            if (listener != null && changed) {
                listener.onContentLoaded();
            }
        } else if (listener != null) {
            /*
             * For any reasons here we couldn't retrieve the data
             */
            listener.onContentFailed();
        }
    }

    @Override
    public final void startLoading(LoadListener l) {
        Service service = (Service) serviceRef.get();
        if (service == null) {
            throw new IllegalStateException("Not connected to service.");
        }

        /*
         * Create a loader for all columns of the specified Uri
         */
        this.listener = l;
        loader = new android.support.v4.content.CursorLoader(service, uri, null, null, null, null);
        loader.registerListener(1, this);
        loader.startLoading();
    }

    /**
     * Return whether a sync should be requested when the content has been updated.
     */
    protected abstract boolean shouldRequestSync(ContentValues values);

    /**
     * Get a <code>Map</code> of <code>ColumnHandler</code>s to be used to load and store the data.
     *
     * @return Implementations should return a <code>Map</code>.
     */
    protected abstract Map getColumnHandlers();

    /**
     * For example: <code>Uri contentUri = ContentUris.withAppendedId(baseUri, calendarId)</code>.
     *
     * @return An {@link Uri} pointing to the entry to be edited.
     *
     * @see ContentUris#withAppendedId(Uri, long)
     */
    protected abstract Uri getContentUri();

    @Override
    public final void release() {
        // Does nothing if startLoading was never called.
        if (loader != null) {
            loader.unregisterListener(this);
            loader.stopLoading();
            loader.reset();
        }
    }

}
