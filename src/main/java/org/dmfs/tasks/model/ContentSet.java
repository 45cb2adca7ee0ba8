package org.dmfs.tasks.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.tasks.utils.OnContentLoadedListener;

/**
 * The values of one row of a content provider (a task) together with the updates that are still to be written to it.
 */
public final class ContentSet implements Parcelable
{
	private final Uri mUri;

	/**
	 * The values as loaded from the provider.
	 */
	private ContentValues mBeforeContentValues;

	/**
	 * The updates that have not been persisted yet.
	 */
	private final ContentValues mAfterContentValues;

	/**
	 * The listeners by the key they listen to; <code>null</code> listens to all keys.
	 */
	private final Map<String, Set<OnContentChangeListener>> mListeners = new HashMap<String, Set<OnContentChangeListener>>();


	public ContentSet(Uri uri)
	{
		this(uri, null, new ContentValues());
	}


	private ContentSet(Uri uri, ContentValues before, ContentValues after)
	{
		mUri = uri;
		mBeforeContentValues = before;
		mAfterContentValues = after;
	}


	/**
	 * Loads the row off the main thread. Then the change listeners and the given listener are notified on the main thread.
	 */
	public void update(final Context context, final OnContentLoadedListener listener)
	{
		new AsyncTask<Void, Void, ContentValues>()
		{
			@Override
			protected ContentValues doInBackground(Void... params)
			{
				Cursor cursor = context.getContentResolver().query(mUri, null, null, null, null);
				if (cursor == null)
				{
					return null;
				}
				try
				{
					if (!cursor.moveToFirst())
					{
						return null;
					}
					ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					return values;
				}
				finally
				{
					cursor.close();
				}
			}


			@Override
			protected void onPostExecute(ContentValues values)
			{
				if (values != null)
				{
					mBeforeContentValues = values;
					notifyListeners(null);
					listener.onContentLoaded(ContentSet.this);
				}
			}
		}.execute();
	}


	/**
	 * Adds a listener for changes of the given key (of all keys if key is <code>null</code>). If notify is true and values are loaded
	 * already, the listener is notified at once.
	 */
	public void addOnChangeListener(OnContentChangeListener listener, String key, boolean notify)
	{
		Set<OnContentChangeListener> listeners = mListeners.get(key);
		if (listeners == null)
		{
			listeners = new HashSet<OnContentChangeListener>();
			mListeners.put(key, listeners);
		}
		listeners.add(listener);
		if (notify && mBeforeContentValues != null)
		{
			listener.onValuesChanged(this);
		}
	}


	private void notifyListeners(String key)
	{
		Set<OnContentChangeListener> notified = new HashSet<OnContentChangeListener>();
		for (Map.Entry<String, Set<OnContentChangeListener>> entry : mListeners.entrySet())
		{
			if (key == null || entry.getKey() == null || key.equals(entry.getKey()))
			{
				notified.addAll(entry.getValue());
			}
		}
		for (OnContentChangeListener listener : notified)
		{
			listener.onValuesChanged(this);
		}
	}


	public boolean hasUpdates()
	{
		return mAfterContentValues.size() > 0;
	}


	public boolean hasAnyUpdate(Set<String> keys)
	{
		for (String key : keys)
		{
			if (mAfterContentValues.containsKey(key))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Puts the current values of the given keys into the updates, so they are written together.
	 */
	public void ensureUpdates(Set<String> keys)
	{
		if (mBeforeContentValues == null)
		{
			return;
		}
		for (String key : keys)
		{
			if (!mAfterContentValues.containsKey(key) && mBeforeContentValues.containsKey(key))
			{
				Object value = mBeforeContentValues.get(key);
				mAfterContentValues.put(key, value == null ? null : value.toString());
			}
		}
	}


	/**
	 * Writes the updates to the provider.
	 */
	public void persist(Context context)
	{
		if (hasUpdates())
		{
			ContentValues updates = new ContentValues(mAfterContentValues);
			mAfterContentValues.clear();
			if (mBeforeContentValues != null)
			{
				mBeforeContentValues.putAll(updates);
			}
			context.getContentResolver().update(mUri, updates, null, null);
		}
	}


	/**
	 * Deletes the row from the provider.
	 */
	public void delete(Context context)
	{
		context.getContentResolver().delete(mUri, null, null);
	}


	public void put(String key, Integer value)
	{
		mAfterContentValues.put(key, value);
		notifyListeners(key);
	}


	public boolean containsKey(String key)
	{
		return mAfterContentValues.containsKey(key) || mBeforeContentValues != null && mBeforeContentValues.containsKey(key);
	}


	public String getAsString(String key)
	{
		return mAfterContentValues.containsKey(key) || mBeforeContentValues == null ? mAfterContentValues.getAsString(key) : mBeforeContentValues
			.getAsString(key);
	}


	public Integer getAsInteger(String key)
	{
		return mAfterContentValues.containsKey(key) || mBeforeContentValues == null ? mAfterContentValues.getAsInteger(key) : mBeforeContentValues
			.getAsInteger(key);
	}


	public Long getAsLong(String key)
	{
		return mAfterContentValues.containsKey(key) || mBeforeContentValues == null ? mAfterContentValues.getAsLong(key) : mBeforeContentValues
			.getAsLong(key);
	}


	@Override
	public int describeContents()
	{
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(mUri, flags);
		dest.writeParcelable(mBeforeContentValues, flags);
		dest.writeParcelable(mAfterContentValues, flags);
	}

	public static final Parcelable.Creator<ContentSet> CREATOR = new Parcelable.Creator<ContentSet>()
	{
		@Override
		public ContentSet createFromParcel(Parcel in)
		{
			ClassLoader loader = ContentSet.class.getClassLoader();
			return new ContentSet((Uri) in.readParcelable(loader), (ContentValues) in.readParcelable(loader), (ContentValues) in.readParcelable(loader));
		}


		@Override
		public ContentSet[] newArray(int size)
		{
			return new ContentSet[size];
		}
	};
}
