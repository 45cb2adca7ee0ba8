package org.dmfs.android.davpush;

/**
 * A push service on the device that the app registers with to receive push messages.
 */
public interface PushRegistry
{
    /**
     * @return Whether the push service can be used on this device.
     */
    public boolean isAvailable();
}
