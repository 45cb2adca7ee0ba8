/*
 * Recreates CardDavAddressbookResource by building an empty instance through the byte constructor
 * and then filling it with readFromParcel, which follows writeToParcel's field order.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CardDavAddressbookResourceCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel pParcel)
    {
        CardDavAddressbookResource result = new CardDavAddressbookResource((byte) 0);
        result.readFromParcel(pParcel);
        return result;
    }


    @Override
    public final Object[] newArray(int pSize)
    {
        return new CardDavAddressbookResource[pSize];
    }
}
