package org.dmfs.webcal;

import java.net.URI;

import org.dmfs.calendarsync.ResourceProperties;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.dav.resources.AbstractCalendarResource;
import org.dmfs.dav.resources.ComponentType;
import org.dmfs.xml.QualifiedName;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A calendar subscription (webcal) a server lists among the user's collections: read-only events from a source URL.
 */
public class WebCalResource extends AbstractCalendarResource
{
	private final URI source;
	private String displayName;
	private String colorString;
	private Integer color;


	private WebCalResource(URI source, String displayName, String colorString)
	{
		this.source = source;
		this.displayName = displayName;
		this.colorString = colorString;
		if (colorString != null && colorString.matches("#?[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
		{
			String hex = colorString.startsWith("#") ? colorString.substring(1) : colorString;
			color = Integer.parseInt(hex.substring(0, 6), 16) | 0xff000000;
		}
	}


	/**
	 * Makes the resource of a subscribed collection of a multistatus.
	 * 
	 * @throws IllegalArgumentException
	 *             if the response names no source.
	 */
	public static WebCalResource fromResponse(Context context, PropertyResponse response)
	{
		Property source = response.getProperty("source", "http://calendarserver.org/ns/");
		if (!(source instanceof TextProperty) || ((TextProperty) source).isEmpty())
		{
			throw new IllegalArgumentException("subscription without source at " + response.getHref());
		}
		Property name = response.getProperty("displayname", "DAV:");
		Property color = response.getProperty("calendar-color", "http://apple.com/ns/ical/");
		return new WebCalResource(URI.create(((TextProperty) source).getValue()),
			name instanceof TextProperty ? ((TextProperty) name).getValue() : null, color instanceof TextProperty ? ((TextProperty) color).getValue() : null);
	}


	/**
	 * Readies the subscription to be stored as a calendar: one without a name is named after its source.
	 */
	public void prepare(Context context)
	{
		if (displayName == null || displayName.length() == 0)
		{
			displayName = source.getHost() + source.getPath();
		}
	}


	/**
	 * The URL of the subscribed calendar.
	 */
	public URI getSource()
	{
		return source;
	}


	@Override
	public Uri getAndroidUri()
	{
		return Uri.parse(source.toString());
	}


	@Override
	public String getDisplayName()
	{
		return displayName;
	}


	@Override
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}


	@Override
	public void setColor(int color)
	{
		this.color = color;
	}


	@Override
	public Integer getColor()
	{
		return color;
	}


	@Override
	public String getColorString()
	{
		return colorString;
	}


	@Override
	public boolean supportsComponentType(ComponentType type)
	{
		return type == ComponentType.VEVENT;
	}


	@Override
	public boolean supportsOnlyComponentType(ComponentType type)
	{
		return type == ComponentType.VEVENT;
	}


	@Override
	public boolean hasCurrentPrivilege(QualifiedName privilege)
	{
		return QualifiedName.get("DAV:", "read").equals(privilege);
	}


	/**
	 * Whether the name and colour of the subscription are not the user's to change (the server grants no DAV:write-properties on it), so the device keeps
	 * its own.
	 */
	public boolean isMetadataLocked()
	{
		return !hasCurrentPrivilege(QualifiedName.get("DAV:", "write-properties"));
	}


	@Override
	public ResourceProperties getResponse()
	{
		return null;
	}


	@Override
	public String getPushTopic()
	{
		return null;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(source.toString());
		out.writeString(displayName);
		out.writeString(colorString);
	}

	public static final Parcelable.Creator<WebCalResource> CREATOR = new Parcelable.Creator<WebCalResource>()
	{
		@Override
		public WebCalResource createFromParcel(Parcel in)
		{
			return new WebCalResource(URI.create(in.readString()), in.readString(), in.readString());
		}


		@Override
		public WebCalResource[] newArray(int size)
		{
			return new WebCalResource[size];
		}
	};
}
