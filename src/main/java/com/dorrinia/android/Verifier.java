/*
 * Builds the server verification pattern by compiling the verify_tag_regexp string resource each
 * time createPattern is called.
 */
package com.dorrinia.android;

import android.content.Context;

import com.dorrinia.connect.sync.R;

import java.util.regex.Pattern;

import org.dmfs.android.serververification.RegExVerifier;

public class Verifier extends RegExVerifier
{
	@Override
	protected final Pattern createPattern(Context context)
	{
		return Pattern.compile(context.getString(R.string.verify_tag_regexp));
	}
}
