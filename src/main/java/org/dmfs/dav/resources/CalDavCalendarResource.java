/*
 * Models one CalDAV calendar collection, built either from a parsed PropertyResponse or from a
 * successful ResourceResponse plus its OPTIONS request. Both constructors end the URI with a
 * slash, take the display name from the last path segment when none is sent, and default the
 * resource id to the URI's scheme-specific part. The component-type, privilege and report queries
 * each treat a missing set in their own way, as noted on each method. Instances travel between
 * Android components as a Parcelable; writeToParcel and readFromParcel must keep the same field
 * order, and readFromParcel does not restore the push parameters, supported reports or stored
 * response.
 */
package org.dmfs.dav.resources;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.android.davpush.properties.SubscribeProperties;
import org.dmfs.calendarsync.ResourceProperties;
import org.dmfs.dav.acl.AclProperties;
import org.dmfs.dav.addmember.AddMemberProperties;
import org.dmfs.dav.caldav.CalDavProperties;
import org.dmfs.dav.calendarserver.CalendarServerProperties;
import org.dmfs.dav.color.ColorProperties;
import org.dmfs.dav.display.DisplayProperties;
import org.dmfs.dav.privileges.PrivilegeProperties;
import org.dmfs.dav.properties.ComponentSetProperty;
import org.dmfs.dav.properties.PrivilegeSetProperty;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.model.SyncProperties;
import org.dmfs.dav.resourceid.ResourceIdProperties;
import org.dmfs.dav.webdav.ResourceResponse;
import org.dmfs.dav.webdav.WebDavProperties;
import org.dmfs.logging.Logger;
import org.dmfs.xml.QualifiedName;

/**
 * A CalDav calendar resource.
 * 
 * 
 */
public class CalDavCalendarResource extends AbstractCalendarResource implements Parcelable, PrivilegeChecker
{

    /**
     * Push topic from the push-topic property or SubscribeProperties.TOPIC; null when the server
     * sent none.
     */
    private String pushTopic;
    /**
     * Push subscription endpoint; the ResourceResponse constructor resolves it against the
     * response URI, while the PropertyResponse constructor takes the text as it stands.
     */
    private URI pushGateway;
    /**
     * Both public constructors store this with a trailing slash, so relative references resolve
     * inside the collection.
     */
    private Uri uri;
    private String displayName;
    /**
     * Raw color text, set only by the ResourceResponse constructor or from a parcel; it is
     * separate from the parsed color.
     */
    private String colorString;
    /**
     * Parsed ARGB color or null; setColor overwrites it.
     */
    private Integer color;
    /**
     * The set of components supported by this calendar.
     */
    private EnumSet<ComponentType> supportedComponents;
    /**
     * Privileges the collection supports; supportsPrivilege treats null or empty as supporting
     * everything.
     */
    private Set<QualifiedName> supportedPrivileges;
    /**
     * Privileges the current user holds; hasCurrentPrivilege treats null as holding none, while
     * hasPrivilege then falls back to supportedPrivileges.
     */
    private Set<QualifiedName> currentPrivileges;
    private URI owner;
    private URI addMemberUri;
    private String resourceId;
    private CalendarHomeResource homeResource;
    private String principalPath;
    /**
     * Set only by the ResourceResponse constructor and read by getCTag; instances created any
     * other way keep it null.
     */
    private ResourceProperties response;
    private Map pushParameters;
    private String ownerEmail;
    /**
     * Report names the server lists for this collection; only the ResourceResponse constructor
     * fills it.
     */
    private Set<QualifiedName> supportedReports;


    /**
     * Leaves every field null so that readFromParcel can fill the instance.
     */
    private CalDavCalendarResource()
    {
    }


    // used by the parcel creator
    CalDavCalendarResource(byte pUnused)
    {
        this();
    }


    /**
     * Creates a {@link CalDavCalendarResource} from a {@link PropertyResponse}.
     * 
     * @param pPropertyResponse
     *            A {@link PropertyResponse} that represents a calendar resource.
     */
    public CalDavCalendarResource(PropertyResponse pPropertyResponse)
    {
        // Appending a slash turns the path into a collection path, so /calendars/user/work becomes
        // /calendars/user/work/ and relative add-member values resolve inside it.
        String uriString = pPropertyResponse.getUri().toString();
        if (!uriString.endsWith("/"))
        {
            uriString += "/";
        }
        uri = Uri.parse(uriString);

        Property property = pPropertyResponse.getProperty("displayname");
        if (property instanceof TextProperty)
        {
            displayName = ((TextProperty) property).getText();
        }
        // For path /calendars/user/work/ the trailing slash is cut, the last slash is found and
        // work becomes the name; a bare / path yields the empty string.
        if (TextUtils.isEmpty(displayName))
        {
            // empty display name
            String uriPath = uri.getPath();
            int end = uriPath.length() - (uriPath.endsWith("/") ? 1 : 0);
            String stripped = uriPath.substring(0, end);
            int index = stripped.lastIndexOf("/");
            displayName = stripped.substring(index + 1);
        }

        property = pPropertyResponse.getProperty("calendar-color", "http://apple.com/ns/ical/");
        if (property instanceof TextProperty)
        {
            // parseColor logs and returns null for malformed text, which leaves color null.
            color = parseColor(((TextProperty) property).getText());
        }

        property = pPropertyResponse.getProperty(ComponentSetProperty.getTagName(), "urn:ietf:params:xml:ns:caldav");
        if (property instanceof ComponentSetProperty)
        {
            // A set is built only when the property exists, so a missing property keeps
            // supportedComponents null, and supportsComponentType then accepts every type.
            supportedComponents = EnumSet.noneOf(ComponentType.class);
            for (String _type : ((ComponentSetProperty) property).getValues())
            {
                try
                {
                    supportedComponents.add(ComponentType.valueOf(_type));
                }
                catch (IllegalArgumentException e)
                {
                    // Retries with the upper-cased name under Locale.ENGLISH so that lower-case
                    // server values still match, whatever the device locale; names that match
                    // neither way are logged and skipped.
                    try
                    {
                        supportedComponents.add(ComponentType.valueOf(_type.toUpperCase(Locale.ENGLISH)));
                    }
                    catch (IllegalArgumentException iex)
                    {
                        Logger.warn("CalDavCalendarResource", "unknown component type " + _type);
                    }
                }
            }
        }

        property = pPropertyResponse.getProperty(PrivilegeSetProperty.getTagName(), "DAV:");
        if (property instanceof PrivilegeSetProperty)
        {
            supportedPrivileges = new HashSet<QualifiedName>(16);
            for (String name : ((PrivilegeSetProperty) property).getValues())
            {
                try
                {
                    // Every name is placed in the DAV: namespace; names that QualifiedName.get
                    // rejects are logged and dropped.
                    QualifiedName p = QualifiedName.get("DAV:", name);
                    supportedPrivileges.add(p);
                }
                catch (IllegalArgumentException e)
                {
                    Logger.info("CalDavCalendarResource", "ignoring unknown privilege " + name);
                }
            }
        }

        property = pPropertyResponse.getProperty("add-member");
        if (property instanceof TextProperty)
        {
            TextProperty textProperty = (TextProperty) property;
            if (!textProperty.isEmpty())
            {
                String urlString = textProperty.getText();
                if (!TextUtils.isEmpty(urlString))
                {
                    // A relative add-member value resolves against the slash-terminated collection
                    // URI, so add under /cal/ becomes /cal/add.
                    addMemberUri = URI.create(uri.toString()).resolve(urlString);
                    Logger.debug("CalDavCalendarResource", "got add-member uri: " + addMemberUri.toASCIIString());
                }
            }
        }

        property = pPropertyResponse.getProperty("resource-id");
        resourceId = uri.getSchemeSpecificPart();
        if (property instanceof TextProperty)
        {
            TextProperty textProperty = (TextProperty) property;
            if (!textProperty.isEmpty())
            {
                resourceId = textProperty.getText();
            }
        }

        property = pPropertyResponse.getProperty("push-topic");
        if (property instanceof TextProperty)
        {
            pushTopic = ((TextProperty) property).getText();
            Logger.debug("CalDavCalendarResource", "push-topic " + pushTopic);
        }

        property = pPropertyResponse.getProperty("push-subscribe-url");
        if (property instanceof TextProperty)
        {
            // URI.create throws IllegalArgumentException for text that is not a valid URI, and
            // this propagates out of the constructor.
            pushGateway = URI.create(((TextProperty) property).getText());
            Logger.debug("CalDavCalendarResource", "select gateway " + pushGateway);
        }

        property = pPropertyResponse.getProperty("owner");
        if (property instanceof TextProperty && ((TextProperty) property).getText() != null)
        {
            // The owner text is trimmed before it is resolved against the unmodified response URI,
            // because surrounding spaces are not legal in a URI.
            owner = pPropertyResponse.getUri().resolve(((TextProperty) property).getText().trim());
        }
    }


    /**
     * Creates a {@link CalDavCalendarResource} from a {@link ResourceResponse}. Calling this constructor with an error response
     * ({@link ResourceResponse#getStatus()} != -1) is an error.
     * 
     * @param pPropertyResponse
     *            A {@link ResourceResponse} that represents a calendar resource.
     * @param pRequest
     *            The corresponding {@link OptionsRequest}.
     */
    public CalDavCalendarResource(ResourceResponse pPropertyResponse, OptionsRequest pRequest)
    {
        response = new ResourceProperties(pPropertyResponse, pRequest);

        // Only status -1 is accepted; any other status throws, after the response wrapper has
        // already been built.
        if (pPropertyResponse.getStatus() != -1)
        {
            throw new IllegalArgumentException("Can create resource from error response");
        }
        String uriString = pPropertyResponse.getUri().toString();
        if (!uriString.endsWith("/"))
        {
            uriString += "/";
        }
        uri = Uri.parse(uriString);

        displayName = pPropertyResponse.getValue(WebDavProperties.DISPLAYNAME);
        if (TextUtils.isEmpty(displayName))
        {
            // empty display name
            String uriPath = uri.getPath();
            int end = uriPath.length() - (uriPath.endsWith("/") ? 1 : 0);
            String stripped = uriPath.substring(0, end);
            int index = stripped.lastIndexOf("/");
            displayName = stripped.substring(index + 1);
        }

        // The color comes already parsed from ColorProperties, so parseColor is not used here.
        color = pPropertyResponse.getValue(ColorProperties.COLOR);

        currentPrivileges = pPropertyResponse.getValue(AclProperties.CURRENT_PRIVILEGES);

        colorString = pPropertyResponse.getValue(DisplayProperties.COLOR_STRING);
        // A string shorter than two characters, such as the empty string, is replaced by the
        // ColorProperties value, which may itself be null.
        if (colorString == null || colorString.length() < 2)
        {
            colorString = pPropertyResponse.getValue(ColorProperties.COLOR_STRING);
        }

        Set<String> compTypes = pPropertyResponse.getValue(CalDavProperties.SUPPORTED_COMPONENTS);
        if (compTypes != null)
        {
            supportedComponents = EnumSet.noneOf(ComponentType.class);
            for (String _type : compTypes)
            {
                // Null entries are skipped before the name lookup, which would otherwise fail on
                // toUpperCase.
                if (_type != null)
                {
                    try
                    {
                        supportedComponents.add(ComponentType.valueOf(_type));
                    }
                    catch (IllegalArgumentException e)
                    {
                        try
                        {
                            supportedComponents.add(ComponentType.valueOf(_type.toUpperCase(Locale.ENGLISH)));
                        }
                        catch (IllegalArgumentException iex)
                        {
                            Logger.warn("CalDavCalendarResource", "unknown component type " + _type);
                        }
                    }
                }
            }

        }

        supportedPrivileges = pPropertyResponse.getValue(PrivilegeProperties.SUPPORTED_PRIVILEGES);

        supportedReports = pPropertyResponse.getValue(WebDavProperties.SUPPORTED_REPORT_SET);

        resourceId = pPropertyResponse.getValue(ResourceIdProperties.RESOURCE_ID);

        pushTopic = pPropertyResponse.getValue(SubscribeProperties.TOPIC);

        URI rpushGateway = pPropertyResponse.getValue(SubscribeProperties.SUBSCRIBE_URL);
        if (rpushGateway != null)
        {
            // Resolving against the response URI turns a relative subscribe URL into an absolute
            // one.
            pushGateway = pPropertyResponse.getUri().resolve(rpushGateway);
        }

        pushParameters = pPropertyResponse.getValue(SubscribeProperties.SUPPORTED_TRANSPORT_SET);

        // Applied after all reads, so a missing resource id falls back to the URI's
        // scheme-specific part.
        if (resourceId == null)
        {
            resourceId = uri.getSchemeSpecificPart();
        }

        URI nAddMemberUri = pPropertyResponse.getValue(AddMemberProperties.ADD_MEMBER);
        // A present add-member URI is resolved against the original response URI; otherwise the
        // field stays null.
        addMemberUri = nAddMemberUri != null ? pPropertyResponse.getUri().resolve(nAddMemberUri) : nAddMemberUri;
    }


    /**
     * Parses the given string as color value.
     * 
     * @param pColorString
     *            A hex color value.
     * @return The color or <code>null</code> if the string could not be parsed.
     */
    private static Integer parseColor(String pColorString)
    {
        // Returns null when the input is null or is not valid hex.
        Integer result = null;

        if (pColorString != null)
        {
            // A leading # is optional, so #336699 and 336699 parse the same.
            if (pColorString.startsWith("#"))
            {
                pColorString = pColorString.substring(1);
            }
            try
            {
                // Parses as a long and narrows to int, so up to eight hex digits fit; more than
                // sixteen digits overflow the long and end in the catch block.
                result = (int) Long.parseLong(pColorString, 16);

                // More than six digits are read as ending in two alpha digits, which are shifted
                // away: 336699cc becomes 0x336699, then 0xff336699. Six digits such as 336699 are
                // simply forced to full alpha, also giving 0xff336699.
                if (pColorString.length() > 6)
                {
                    result = result >> 8 & 0x00ffffff | 0xff000000;
                }
                else
                {
                    result = result | 0xff000000;
                }
            }
            catch (NumberFormatException e)
            {
                Logger.error("CalDavCalendarResource", "error in color " + pColorString);
            }
        }
        return result;
    }


    @Override
    public Uri getAndroidUri()
    {
        return uri;
    }


    @Override
    public void setColor(int pColor)
    {
        color = pColor;
    }


    @Override
    public boolean supportsComponentType(ComponentType pComponentType)
    {
        // A null or empty set is treated as accepting every component type.
        return supportedComponents == null || supportedComponents.size() == 0 || supportedComponents.contains(pComponentType);
    }


    @Override
    public void setDisplayName(String pDisplayname)
    {
        displayName = pDisplayname;
    }


    @Override
    public String getDisplayName()
    {
        return displayName;
    }


    @Override
    public boolean equals(Object pObject)
    {
        // Equality and hashCode depend only on the uri; an instance without a uri equals no
        // object.
        return pObject instanceof CalDavCalendarResource && uri != null && uri.equals(((CalDavCalendarResource) pObject).uri);
    }


    @Override
    public int hashCode()
    {
        return uri == null ? 0 : uri.hashCode();
    }


    @Override
    public boolean hasCurrentPrivilege(QualifiedName pPrivilege)
    {
        return currentPrivileges != null && currentPrivileges.contains(pPrivilege);
    }


    @Override
    public boolean supportsPrivilege(Privilege pPrivilege)
    {
        // Enum names map to DAV: privilege names by turning underscores into hyphens, so
        // write_content becomes DAV:write-content; a null or empty supported set accepts
        // everything.
        QualifiedName priv = QualifiedName.get("DAV:", pPrivilege.toString().replace('_', '-'));
        return supportedPrivileges == null || supportedPrivileges.size() == 0 || supportedPrivileges.contains(priv);
    }


    public void setHomeResource(CalendarHomeResource pHomeResource)
    {
        homeResource = pHomeResource;
    }


    public void setPrincipalPath(String pPrincipalPath)
    {
        principalPath = pPrincipalPath;
    }


    @Override
    public boolean supportsOnlyComponentType(ComponentType pComponentType)
    {
        // True only when exactly one type is listed and it is the given one; a null set gives
        // false, even though supportsComponentType accepts all types in that case.
        return supportedComponents != null && supportedComponents.size() == 1 && supportsComponentType(pComponentType);
    }


    @Override
    public Integer getColor()
    {
        return color;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order here must match the read order in readFromParcel; changing one requires
        // changing the other.
        out.writeParcelable(uri, flags);
        out.writeString(displayName);
        out.writeString(colorString);
        out.writeString(resourceId);
        out.writeSerializable(color);

        /*
         * privileges
         */
        if (currentPrivileges != null)
        {
            // Each privilege set is written as a count followed by namespace and name string
            // pairs; a null set is written as count 0.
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

        // The EnumSet and the URIs go through Java serialization, which carries null values as
        // well.
        out.writeSerializable(supportedComponents);
        out.writeString(pushTopic);
        out.writeSerializable(pushGateway);
        // The home resource is nested as a Parcelable and may be null.
        out.writeParcelable(homeResource, flags);
        out.writeString(principalPath);
        out.writeSerializable(owner);
        out.writeSerializable(addMemberUri);
    }


    public void readFromParcel(Parcel in)
    {
        // The class's own loader is passed so that Android can find the Parcelable classes for uri
        // and homeResource.
        uri = in.readParcelable(getClass().getClassLoader());
        displayName = in.readString();
        colorString = in.readString();
        resourceId = in.readString();
        color = (Integer) in.readSerializable();

        int num = in.readInt();
        // A count of zero leaves the set null, so an empty set that was written out comes back as
        // null.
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

        supportedComponents = (EnumSet<ComponentType>) in.readSerializable();
        pushTopic = in.readString();
        pushGateway = (URI) in.readSerializable();
        homeResource = in.readParcelable(getClass().getClassLoader());
        principalPath = in.readString();
        owner = (URI) in.readSerializable();
        addMemberUri = (URI) in.readSerializable();
    }


    /**
     * Android looks up this static field to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new CalDavCalendarResourceCreator();


    @Override
    public String getPushTopic()
    {
        return pushTopic;
    }


    public String getResourceId()
    {
        return resourceId;
    }


    @Override
    public String getColorString()
    {
        return colorString;
    }


    public URI getOwner()
    {
        return owner;
    }


    public URI getAddMemberUri()
    {
        return addMemberUri;
    }


    public URI getPushGateway()
    {
        return pushGateway;
    }


    public Map getPushParameters()
    {
        return pushParameters;
    }


    public CalendarHomeResource getHomeResource()
    {
        return homeResource;
    }


    public String getPrincipalPath()
    {
        return principalPath;
    }


    public ResourceProperties getResponse()
    {
        return response;
    }


    public void setOwnerEmail(String pOwnerEmail)
    {
        ownerEmail = pOwnerEmail;
    }


    public String getOwnerEmail()
    {
        return ownerEmail;
    }


    /**
     * Whether the current user has the privilege; DAV:all grants every privilege.
     */
    public boolean hasPrivilege(Privilege pPrivilege)
    {
        // Uses the current user's privileges when known and otherwise the supported set; if both
        // are null, every privilege is granted. DAV:all grants anything, and write_acl is checked
        // as DAV:write-acl.
        Set<QualifiedName> privileges = currentPrivileges != null ? currentPrivileges : supportedPrivileges;
        return privileges == null || privileges.contains(QualifiedName.get("DAV:", "all"))
            || privileges.contains(QualifiedName.get("DAV:", pPrivilege.toString().replace('_', '-')));
    }


    /**
     * The collection's sync-token, else its getctag, or null.
     */
    public String getCTag()
    {
        if (response == null)
        {
            return null;
        }
        // The sync token takes precedence, and getctag is used only when the sync token is absent.
        Object tag = response.get(SyncProperties.SYNC_TOKEN);
        return (String) (tag != null ? tag : response.get(CalendarServerProperties.GETCTAG));
    }


    /**
     * Whether the server listed the report (e.g. {@link org.dmfs.dav.reports.Reports#SYNC_COLLECTION}) as supported for this collection.
     */
    public boolean supportsReport(QualifiedName pReport)
    {
        // Unlike the privilege checks, a missing report set means the report is not supported.
        return supportedReports != null && supportedReports.contains(pReport);
    }


    /**
     * The component types this calendar takes, null if it takes all.
     */
    public EnumSet<ComponentType> getSupportedComponents()
    {
        return supportedComponents;
    }
}
