/*
 * Models one CardDAV address book collection built from a successful ResourceResponse. The URI
 * gets a trailing slash, the display name falls back to the last path segment, and the color
 * string, privilege sets and push settings are copied from the response. Privilege queries map the
 * Privilege enum onto DAV: names. Only the URI, display name, color string and both privilege sets
 * go through a Parcel, in matching order, so push settings are not restored by readFromParcel.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.davpush.properties.SubscribeProperties;
import org.dmfs.android.servicediscovery.AbstractResource;
import org.dmfs.dav.acl.AclProperties;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.display.DisplayProperties;
import org.dmfs.dav.privileges.PrivilegeProperties;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.xml.QualifiedName;

public class CardDavAddressbookResource extends AbstractResource implements Parcelable, PrivilegeChecker, ColorProvider
{
    private CardDavAddressbookResource()
    {
    }


    // used by the parcel creator
    CardDavAddressbookResource(byte pUnused)
    {
        this();
    }


    /**
     * Creates a {@link CardDavAddressbookResource} object from the given {@link ResourceResponse}.
     * 
     * @param pPropertyResponse
     *            A {@link ResourceResponse} that represents an address book resource.
     * @throws IllegalArgumentException
     *             if the property response represents an error response.
     */
    public CardDavAddressbookResource(ResourceResponse pPropertyResponse)
    {
        // Only status -1 is accepted; any other status throws IllegalArgumentException before any
        // field is set.
        if (pPropertyResponse.getStatus() != -1)
        {
            throw new IllegalArgumentException("Can not create resource from error response");
        }
        // The trailing slash makes the URI a collection path, so /card/friends becomes
        // /card/friends/.
        String uriString = pPropertyResponse.getUri().toString();
        if (!uriString.endsWith("/"))
        {
            uriString += "/";
        }
        uri = Uri.parse(uriString);

        displayName = pPropertyResponse.getValue(WebDavProperties.DISPLAYNAME);
        // For /card/friends/ the trailing slash is cut and friends becomes the name; a bare / path
        // gives the empty string.
        if (TextUtils.isEmpty(displayName))
        {
            // empty display name
            String uriPath = uri.getPath();
            int end = uriPath.length() - (uriPath.endsWith("/") ? 1 : 0);
            String stripped = uriPath.substring(0, end);
            int index = stripped.lastIndexOf("/");
            displayName = stripped.substring(index + 1);
        }

        currentPrivileges = pPropertyResponse.getValue(AclProperties.CURRENT_PRIVILEGES);

        colorString = pPropertyResponse.getValue(DisplayProperties.COLOR_STRING);
        // Null, empty or one-character values are replaced by the ColorProperties value, which may
        // itself be null.
        if (TextUtils.isEmpty(colorString) || colorString.length() < 2)
        {
            colorString = pPropertyResponse.getValue(ColorProperties.COLOR_STRING);
        }

        supportedPrivileges = pPropertyResponse.getValue(PrivilegeProperties.SUPPORTED_PRIVILEGES);

        pushTopic = pPropertyResponse.getValue(SubscribeProperties.TOPIC);

        URI rpushGateway = pPropertyResponse.getValue(SubscribeProperties.SUBSCRIBE_URL);
        if (rpushGateway != null)
        {
            // Resolving against the response URI makes a relative subscribe URL absolute.
            pushGateway = pPropertyResponse.getUri().resolve(rpushGateway);
        }

        pushParameters = pPropertyResponse.getValue(SubscribeProperties.SUPPORTED_TRANSPORT_SET);
    }

    private Uri uri;

    private String displayName;

    /**
     * Null or empty means every privilege counts as supported in hasSupportedPrivilege.
     */
    private Set<QualifiedName> supportedPrivileges;

    /**
     * Null means hasCurrentPrivilege returns false for every privilege.
     */
    private Set<QualifiedName> currentPrivileges;

    private String pushTopic;

    private URI pushGateway;

    private String colorString;

    private Map pushParameters;


    @Override
    public Uri getAndroidUri()
    {
        return uri;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // This order, uri, display name, color string, then the two privilege sets, must match
        // readFromParcel exactly.
        out.writeParcelable(uri, flags);
        out.writeString(displayName);
        out.writeString(colorString);

        /*
         * privileges
         */
        if (currentPrivileges != null)
        {
            // Each set is written as a count followed by namespace and name pairs; null is written
            // as 0.
            out.writeInt(currentPrivileges.size());
            for (QualifiedName priv : currentPrivileges)
            {
                out.writeString(priv.namespace);
                out.writeString(priv.name);
            }

        }
        else
        {
            out.writeInt(0);
        }

        if (supportedPrivileges != null)
        {
            out.writeInt(supportedPrivileges.size());
            for (QualifiedName priv : supportedPrivileges)
            {
                out.writeString(priv.namespace);
                out.writeString(priv.name);
            }
        }
        else
        {
            out.writeInt(0);
        }
    }


    public void readFromParcel(Parcel in)
    {
        uri = in.readParcelable(getClass().getClassLoader());
        displayName = in.readString();
        colorString = in.readString();

        // A count of zero leaves the set null, so an empty written set comes back as null.
        int num = in.readInt();
        if (num > 0)
        {
            currentPrivileges = new HashSet<QualifiedName>(16);
            for (int i = 0; i < num; ++i)
            {
                currentPrivileges.add(QualifiedName.get(in.readString(), in.readString()));
            }
        }

        num = in.readInt();
        if (num > 0)
        {
            supportedPrivileges = new HashSet<QualifiedName>(16);
            for (int i = 0; i < num; ++i)
            {
                supportedPrivileges.add(QualifiedName.get(in.readString(), in.readString()));
            }
        }
    }


    @Override
    public boolean supportsPrivilege(Privilege pPrivilege)
    {
        // Underscores become hyphens, so read_acl is checked as DAV:read-acl.
        return hasSupportedPrivilege(QualifiedName.get("DAV:", pPrivilege.toString().replace('_', '-')));
    }


    public boolean hasSupportedPrivilege(QualifiedName pPrivilege)
    {
        // A null or empty supported set accepts any privilege.
        return supportedPrivileges == null || supportedPrivileges.size() == 0 || supportedPrivileges.contains(pPrivilege);
    }


    @Override
    public String getDisplayName()
    {
        return displayName;
    }


    public boolean hasCurrentPrivilege(QualifiedName pPrivilege)
    {
        return currentPrivileges != null && currentPrivileges.contains(pPrivilege);
    }


    public String getPushTopic()
    {
        return pushTopic;
    }


    public URI getPushGateway()
    {
        return pushGateway;
    }


    public Map getPushParameters()
    {
        return pushParameters;
    }


    public String getColorString()
    {
        return colorString;
    }


    /**
     * Android looks up this static field to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new CardDavAddressbookResourceCreator();

}
