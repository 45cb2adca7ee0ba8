package org.dmfs.android.davpush.config;

import org.dmfs.xml.XmlContext;

/**
 * Contexts of the keys of the values that transport handlers keep in an {@link AccountSubscription}.
 */
public final class ConfigKeys
{
    /**
     * The context of handler values that are private to the app (registration ids, sender ids); they are stored in the app's private files.
     */
    public final static XmlContext ENCRYPTED = new XmlContext();
}
