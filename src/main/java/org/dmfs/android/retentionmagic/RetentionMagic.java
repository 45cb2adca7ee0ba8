package org.dmfs.android.retentionmagic;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Fills the {@link Retain} fields of an object from a {@link Bundle} and stores them in one.
 */
public final class RetentionMagic
{
	private RetentionMagic()
	{
	}


	/**
	 * Sets each {@link Retain} field of the target whose key the bundle holds. Does nothing if the bundle is <code>null</code>.
	 */
	public static void restore(Object target, Bundle bundle)
	{
		if (bundle == null)
		{
			return;
		}
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				Retain retain = field.getAnnotation(Retain.class);
				if (retain != null && bundle.containsKey(key(retain, field)))
				{
					try
					{
						field.setAccessible(true);
						field.set(target, bundle.get(key(retain, field)));
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException("can't set " + field, e);
					}
				}
			}
		}
	}


	/**
	 * Puts the value of each {@link Retain} field of the target into the bundle.
	 */
	public static void store(Object target, Bundle bundle)
	{
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				Retain retain = field.getAnnotation(Retain.class);
				if (retain != null)
				{
					try
					{
						field.setAccessible(true);
						Object value = field.get(target);
						if (value instanceof Parcelable)
						{
							bundle.putParcelable(key(retain, field), (Parcelable) value);
						}
						else if (value == null || value instanceof Serializable)
						{
							bundle.putSerializable(key(retain, field), (Serializable) value);
						}
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException("can't read " + field, e);
					}
				}
			}
		}
	}


	private static String key(Retain retain, Field field)
	{
		return retain.key().length() == 0 ? field.getName() : retain.key();
	}
}
