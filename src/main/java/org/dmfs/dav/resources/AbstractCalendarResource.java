/*
 * Abstract base for calendar collections: subclasses supply color, display name, component-type
 * and privilege queries, the stored property response and the push topic.
 */
package org.dmfs.dav.resources;

import android.net.Uri;

import org.dmfs.calendarsync.ResourceProperties;
import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.xml.QualifiedName;

public abstract class AbstractCalendarResource extends AbstractResource implements ColorProvider
{

    public abstract void setColor(int pColor);


    public abstract boolean supportsComponentType(ComponentType pComponentType);


    public abstract void setDisplayName(String pDisplayname);


    public abstract boolean hasCurrentPrivilege(QualifiedName pPrivilege);


    public abstract Integer getColor();


    public abstract boolean supportsOnlyComponentType(ComponentType pComponentType);


    public abstract ResourceProperties getResponse();


    public abstract String getPushTopic();


    /**
     * The URI of this collection.
     */
    public Uri getUri()
    {
        // Delegates to getAndroidUri, so subclasses decide which URI is returned.
        return getAndroidUri();
    }

}
