/*
 * Represents a calendar home collection identified by a java.net.URI. It collects the URIs of
 * child collections and the principal's calendar user addresses, and holds synced and delegated
 * flags plus an owner. Only the URI, display name and color string are written to a Parcel and
 * read back by the private parcel constructor; children, addresses, flags and owner are not
 * carried across.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.dmfs.android.servicediscovery.AbstractResource;

public class CalendarHomeResource extends AbstractResource implements ColorProvider
{
    private boolean synced = false;
    private URI uri;
    private List childUris;
    private String colorString;
    private String displayName;
    private List<URI> userAddresses = new ArrayList<URI>(4);
    private boolean delegated = false;
    private URI owner;


    public CalendarHomeResource(URI pUri)
    {
        uri = pUri;
    }


    @Override
    public Uri getAndroidUri()
    {
        // Converts through the ASCII form so that the Android Uri contains only encoded
        // characters.
        return Uri.parse(uri.toASCIIString());
    }


    public CalendarHomeResource addChildren(Collection pChildUris)
    {
        // A null or empty collection is ignored and does not create the list, so getChildUris can
        // still return null.
        if (pChildUris != null && pChildUris.size() != 0)
        {
            if (childUris == null)
            {
                childUris = new ArrayList(8);
            }
            childUris.addAll(pChildUris);
        }
        return this;
    }


    public void addChild(URI pChildUri)
    {
        if (childUris == null)
        {
            childUris = new ArrayList(8);
        }
        childUris.add(pChildUri);
    }


    @Override
    public String getDisplayName()
    {
        return displayName;
    }


    public URI getUri()
    {
        return uri;
    }


    public void markSynced()
    {
        synced = true;
    }


    public int describeContents()
    {
        return 0;
    }


    public boolean isSynced()
    {
        return synced;
    }


    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CalendarHomeResource && uri != null && uri.equals(((CalendarHomeResource) obj).uri);
    }


    public List getChildUris()
    {
        // Returns null until a child has been added; otherwise it returns a read-only view of the
        // live list.
        return childUris == null ? null : Collections.unmodifiableList(childUris);
    }


    public String getColorString()
    {
        return colorString;
    }


    @Override
    public int hashCode()
    {
        return uri == null ? 0 : uri.hashCode();
    }


    @Override
    public void writeToParcel(Parcel pDest, int pFlags)
    {
        // uri must not be null here, because toASCIIString is called on it.
        pDest.writeString(uri.toASCIIString());
        pDest.writeString(displayName);
        pDest.writeString(colorString);
    }


    private CalendarHomeResource(Parcel in)
    {
        // Reads in the same order as writeToParcel writes; URI.create throws on text that is not a
        // valid URI.
        uri = URI.create(in.readString());
        displayName = in.readString();
        colorString = in.readString();
    }


    // used by the parcel creator
    CalendarHomeResource(Parcel in, byte pUnused)
    {
        this(in);
    }

    /**
     * Adds a calendar user address of the principal this home belongs to.
     */
    public void addUserAddress(URI pAddress)
    {
        userAddresses.add(pAddress);
    }


    public List<URI> getUserAddresses()
    {
        // Returns the internal list itself, so callers' changes affect this instance.
        return userAddresses;
    }


    /**
     * Marks this home as one the user reaches as a proxy of another principal.
     */
    public void markDelegated()
    {
        delegated = true;
    }


    public boolean isDelegated()
    {
        return delegated;
    }


    /**
     * Sets the owner principal and returns this instance.
     */
    public CalendarHomeResource withOwner(URI pOwner)
    {
        // Returns this instance so that the call can be chained after construction.
        owner = pOwner;
        return this;
    }


    public URI getOwner()
    {
        return owner;
    }


    /**
     * Used to instantiate this class from a {@link Parcel} instance.
     */
    public static final Parcelable.Creator CREATOR = new CalendarHomeResourceCreator();

}
