package org.dmfs.android.authorityservices;

/**
 * Receives the result of {@link DataBinder#startLoading(LoadListener)}.
 *
 */
public interface LoadListener
{

    /**
     * Called when this binder has loaded its content.
     */
    void onContentLoaded();

    /**
     * Called when this binder has failed loading its content.
     */
    void onContentFailed();

}
