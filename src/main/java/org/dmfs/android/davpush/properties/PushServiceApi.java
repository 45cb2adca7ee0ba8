package org.dmfs.android.davpush.properties;

/**
 * The interface of the bound push subscription service, as its binders implement it.
 */
public interface PushServiceApi extends PushService
{
}
