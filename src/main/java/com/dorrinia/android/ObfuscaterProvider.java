/*
 * Supplies EncryptedPasswordCodec as the codec class through the CodecProvider interface, taking
 * no arguments and holding no state.
 */
package com.dorrinia.android;

import org.dmfs.android.authenticator.crypto.CodecProvider;
import org.dmfs.android.authenticator.crypto.EncryptedPasswordCodec;

public final class ObfuscaterProvider implements CodecProvider
{
	@SuppressWarnings("rawtypes")
	@Override
	public final Class getAuthenticatorClass()
	{
		return EncryptedPasswordCodec.class;
	}
}
