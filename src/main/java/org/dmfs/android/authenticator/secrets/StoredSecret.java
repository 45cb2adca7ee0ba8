package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.codec.PasswordCodecHelper;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * The secret of an account as stored in the AccountManager: a JSON object with its type and fields, in which the secret fields are encoded with
 * the {@link PasswordCodecHelper}. {@link #toString()} returns the stored form, the String constructors of the subclasses parse it back and throw
 * {@link IllegalArgumentException} for any other value.
 */
public abstract class StoredSecret implements Parcelable
{
	private final static String TYPE = "type";

	/**
	 * The fields whose values are encoded.
	 */
	private final static String[] SECRET_FIELDS = { "password", "refresh_token", "key_password", "store_password" };

	private final String type;
	private final JSONObject fields;
	private Context context;


	protected StoredSecret(Context context, String type)
	{
		this.context = context;
		this.type = type;
		this.fields = new JSONObject();
		put(TYPE, type);
	}


	protected StoredSecret(String type, String stored)
	{
		this.type = type;
		try
		{
			fields = new JSONObject(stored == null ? "" : stored);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("not a stored secret", e);
		}
		if (!type.equals(fields.optString(TYPE)))
		{
			throw new IllegalArgumentException("not a secret of type " + type);
		}
	}


	public final String getType()
	{
		return type;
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
	 * Encodes the secret fields again with the current codec, so the stored form is up to date.
	 */
	public void save(Context context)
	{
		init(context);
		for (String field : SECRET_FIELDS)
		{
			if (fields.has(field))
			{
				put(field, get(field));
			}
		}
	}


	protected final void put(String field, String value)
	{
		try
		{
			fields.put(field, isSecret(field) && value != null ? PasswordCodecHelper.INSTANCE.encode(context, value) : value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("can't store " + field, e);
		}
	}


	protected final String get(String field)
	{
		String value = fields.isNull(field) ? null : fields.optString(field);
		return isSecret(field) && value != null ? PasswordCodecHelper.INSTANCE.decode(context, value) : value;
	}


	private static boolean isSecret(String field)
	{
		for (String secret : SECRET_FIELDS)
		{
			if (secret.equals(field))
			{
				return true;
			}
		}
		return false;
	}


	@Override
	public String toString()
	{
		return fields.toString();
	}


	/**
	 * Returns the secret stored in the given value.
	 */
	public static StoredSecret fromString(String stored)
	{
		try
		{
			return new UserCredentialsSecret(stored);
		}
		catch (IllegalArgumentException e)
		{
			try
			{
				return new OAuth2Secret(stored);
			}
			catch (IllegalArgumentException e2)
			{
				return new ClientCertSecret(stored);
			}
		}
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(toString());
	}

	public final static Parcelable.Creator<StoredSecret> CREATOR = new Parcelable.Creator<StoredSecret>()
	{
		@Override
		public StoredSecret createFromParcel(Parcel source)
		{
			return fromString(source.readString());
		}


		@Override
		public StoredSecret[] newArray(int size)
		{
			return new StoredSecret[size];
		}
	};
}
