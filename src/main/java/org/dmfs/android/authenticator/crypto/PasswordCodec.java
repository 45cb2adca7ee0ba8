package org.dmfs.android.authenticator.crypto;

import android.content.Context;


/**
 * Turns a password into its stored form and back.
 */
public abstract class PasswordCodec
{
	/**
	 * Returns the plain value of a stored value. A value in another format is returned as it is.
	 */
	public abstract String decrypt(Context context, String value);


	/**
	 * Returns the stored form of a plain value.
	 */
	public abstract String encrypt(Context context, String key, String value);
}
