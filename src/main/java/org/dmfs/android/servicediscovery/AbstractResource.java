package org.dmfs.android.servicediscovery;

import android.net.Uri;
import android.os.Parcelable;

/**
 * A resource found on a server, handed between the setup screens as a {@link Parcelable}.
 */
public abstract class AbstractResource implements Parcelable
{
	public abstract Uri getAndroidUri();


	public abstract String getDisplayName();
}
