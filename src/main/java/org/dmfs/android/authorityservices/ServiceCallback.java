package org.dmfs.android.authorityservices;

/**
 * A callback passed when a request is sent to an {@link AuthorityService}.
 *
 */
public interface ServiceCallback {
    /**
     * Called when results are ready.
     *
     * @param uidString
     *            A {@link String} in UID format to identify the element.
     * @param adapter
     *            The {@link ListDataAdapter} instance that can be notified to refresh.
     */
    void onResult(String uidString, ListDataAdapter adapter);

}
