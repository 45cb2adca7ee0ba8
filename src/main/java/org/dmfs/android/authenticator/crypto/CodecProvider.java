package org.dmfs.android.authenticator.crypto;

/**
 * Names the {@link PasswordCodec} class to use. The provider class is named by the string resource codec_provider.
 */
public interface CodecProvider
{
	@SuppressWarnings("rawtypes")
	public Class getAuthenticatorClass();
}
