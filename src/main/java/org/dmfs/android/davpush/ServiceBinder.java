package org.dmfs.android.davpush;

import android.os.Binder;

import org.dmfs.android.davpush.properties.PushServiceApi;

/**
 * Base class for all {@link Binder} objects that bind {@link PushService}.
 */
public abstract class ServiceBinder extends Binder implements PushServiceApi
{
    /**
     * The service every subclass delegates to, set once at construction.
     */
    final PushService service;


    public ServiceBinder(PushService service)
    {
        this.service = service;
    }

}
