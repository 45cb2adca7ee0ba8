package org.dmfs.android.authenticator.crypto;

/**
 * The ways a password key is derived, in the order {@link EncryptedPasswordCodec} tries them. {@link #DEFAULT} is the one that encrypt uses.
 */
public enum KeyDerivation
{
	DEFAULT("PBKDF2WithHmacSHA1", false), ANDROID_ID("PBKDF2WithHmacSHA1", true);

	private final String algorithm;
	private final boolean usesAndroidId;


	private KeyDerivation(String algorithm, boolean usesAndroidId)
	{
		this.algorithm = algorithm;
		this.usesAndroidId = usesAndroidId;
	}


	public String algorithm()
	{
		return algorithm;
	}


	public boolean usesAndroidId()
	{
		return usesAndroidId;
	}


	/**
	 * Returns the derivation to try after this one, or <code>null</code> after the last.
	 */
	public KeyDerivation next()
	{
		KeyDerivation[] all = values();
		return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
	}
}
