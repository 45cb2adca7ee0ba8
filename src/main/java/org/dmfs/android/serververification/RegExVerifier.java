package org.dmfs.android.serververification;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for {@link Verifier}s that use regexps for verification
 */
public abstract class RegExVerifier implements Verifier
{

	/**
	 * Creates a pattern to use for matching.
	 * 
	 * @param context
	 *            The {@link Context}.
	 * @return The {@link Pattern} to use.
	 */
	protected abstract Pattern createPattern(Context context);


	/**
	 * Verifies string.
	 */
	@Override
	public final boolean verify(Context context, String input)
	{
		final Pattern pattern = createPattern(context);

		// Null input is never valid and never reaches the matcher.
		if (input == null)
		{
			return false;
		}
		Matcher matcher = pattern.matcher(input);
		// matches() needs the whole input to fit the pattern; a match on only part of it is not
		// enough.
		return matcher.matches();
	}
}
