package org.dmfs.android.authenticator.codec;

import android.content.Context;
import android.text.TextUtils;

import org.dmfs.android.authenticator.crypto.CodecProvider;
import org.dmfs.android.authenticator.crypto.PasswordCodec;

import com.dorrinia.connect.sync.R;


/**
 * Encodes and decodes stored passwords with the {@link PasswordCodec} that the {@link CodecProvider} named by the string resource codec_provider
 * returns. Without a provider values pass through unchanged.
 */
public enum PasswordCodecHelper
{
	INSTANCE;

	private PasswordCodec codec;


	private synchronized PasswordCodec codec(Context context)
	{
		if (codec == null)
		{
			String provider = context.getString(R.string.codec_provider);
			if (TextUtils.isEmpty(provider))
			{
				return null;
			}
			try
			{
				codec = (PasswordCodec) ((CodecProvider) Class.forName(provider).newInstance()).getAuthenticatorClass().newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException("can't create password codec of " + provider, e);
			}
		}
		return codec;
	}


	public String decode(Context context, String value)
	{
		PasswordCodec codec = codec(context);
		return codec == null ? value : codec.decrypt(context, value);
	}


	public String encode(Context context, String value)
	{
		PasswordCodec codec = codec(context);
		// decrypt derives its key without a password, so none is given here
		return codec == null ? value : codec.encrypt(context, null, value);
	}
}
