/*
 * Rebuilds CalDavCalendarResource objects from a Parcel. createFromParcel makes an empty resource
 * and lets readFromParcel fill it, so both must agree with how the resource was written.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates {@link CalDavCalendarResource}s from {@link Parcel}s.
 */
public final class CalDavCalendarResourceCreator implements Parcelable.Creator<CalDavCalendarResource>
{
	@Override
	public CalDavCalendarResource createFromParcel(Parcel in)
	{
		CalDavCalendarResource resource = new CalDavCalendarResource((byte) 0);
		resource.readFromParcel(in);
		return resource;
	}


	@Override
	public CalDavCalendarResource[] newArray(int size)
	{
		// Gives an array of the asked size with every slot null, as Parcelable.Creator requires.
		return new CalDavCalendarResource[size];
	}
}
