/*
 * Parcelable creator that rebuilds CalendarHomeResource through its package-private parcel
 * constructor; the byte argument only selects that constructor.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CalendarHomeResourceCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel pParcel)
    {
        return new CalendarHomeResource(pParcel, (byte) 0);
    }


    @Override
    public final Object[] newArray(int pSize)
    {
        return new CalendarHomeResource[pSize];
    }
}
