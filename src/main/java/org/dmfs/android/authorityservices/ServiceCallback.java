package org.dmfs.android.authorityservices;

/**
 * A callback passed when a request is sent to an {@link AuthorityService}.
 *
 */
public interface ServiceCallback {
    /**
     * Called when results are ready.
     *
     * @param authority
     *            The authority the results belong to.
     * @param adapter
     *            The {@link ListDataAdapter} instance that can be notified to refresh.
     */
    void onResult(String authority, ListDataAdapter adapter);

}
