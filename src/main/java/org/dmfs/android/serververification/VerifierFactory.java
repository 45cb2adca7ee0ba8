package org.dmfs.android.serververification;

import android.content.Context;
import android.text.TextUtils;

import org.dmfs.carddav.lib.R;

final public class VerifierFactory
{

	/**
	 * Create the {@link Verifier} whose class name is defined at {@link R.string#verifier_class}.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * 
	 * @return A {@link Verifier} or <code>null</code> if no class is defined at {@link R.string#verifier_class}.
	 */
	public static Verifier createVerifier(Context context)
	{
		final String validator_name = context.getString(R.string.verifier_class);
		// A null or empty resource string means no verifier is configured, and the caller gets
		// null.
		if (!TextUtils.isEmpty(validator_name))
		{
			try
			{
				// The named class needs a public no-argument constructor and must implement
				// Verifier; any failure, including a wrong type, becomes a RuntimeException.
				return (Verifier) Class.forName(validator_name).newInstance();
			}
			catch (Exception e)
			{
				throw new RuntimeException("could not instantiate verifier '" + validator_name + "'", e);
			}
		}

		return null;
	}
}
