package org.dmfs.android.davpush.config;

/**
 * A push topic an authority of an account subscribed to.
 */
public final class Topic
{
    public String url;

    public String secret;

    /**
     * The refresh interval in milliseconds.
     */
    public int refreshInterval;

    /**
     * The time of the last subscription in milliseconds, -1 if it was never subscribed.
     */
    public long lastSubscription;

    public boolean active;
}
