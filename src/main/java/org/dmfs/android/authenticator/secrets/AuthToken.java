package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

import org.apache.http.auth.Credentials;


/**
 * The credentials that an {@link org.dmfs.android.authenticator.AuthSession} authenticates with. A token keeps its values in a String array that
 * is written to a {@link Parcel} as it is; each subclass has a constructor that takes that array.
 */
public abstract class AuthToken implements Parcelable
{
	protected Context context;
	protected final String[] values;


	protected AuthToken(Context context, String[] values)
	{
		this.context = context;
		this.values = values;
	}


	public void init(Context context)
	{
		this.context = context;
	}


	public void setContext(Context context)
	{
		init(context);
	}


	/**
	 * Returns the HTTP credentials of this token, <code>null</code> if it authenticates otherwise.
	 */
	public Credentials getCredentials()
	{
		return null;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getClass().getName());
		dest.writeStringArray(values);
	}

	public final static Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>()
	{
		@Override
		public AuthToken createFromParcel(Parcel source)
		{
			try
			{
				Constructor<?> constructor = Class.forName(source.readString()).getDeclaredConstructor(Context.class, String[].class);
				constructor.setAccessible(true);
				return (AuthToken) constructor.newInstance(null, source.createStringArray());
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException("can't read auth token", e);
			}
		}


		@Override
		public AuthToken[] newArray(int size)
		{
			return new AuthToken[size];
		}
	};
}
