package org.dmfs.android.authenticator.crypto;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Derives passwords for the app's own key stores. The result is the same for the same secret and salt on one installation, and differs between
 * installations.
 */
public final class PasswordStore
{
	private final static String PREFS = "org.dmfs.android.authenticator.crypto.PasswordStore";
	private final static String INSTALLATION_ID = "installation";


	/**
	 * Derives a password.
	 * 
	 * @param encodedSecret
	 *            the secret in Base64.
	 * @param salt
	 *            the salt of the derivation.
	 */
	public String getPassword(Context context, String encodedSecret, String salt)
	{
		String secret = new String(Base64.decode(encodedSecret, Base64.DEFAULT)) + installationId(context);
		try
		{
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = factory.generateSecret(new PBEKeySpec(secret.toCharArray(), salt.getBytes("UTF-8"), 1000, 256)).getEncoded();
			return Base64.encodeToString(key, Base64.NO_WRAP);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException("can't derive password", e);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}


	private static synchronized String installationId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(INSTALLATION_ID, null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString(INSTALLATION_ID, id).commit();
		}
		return id;
	}
}
