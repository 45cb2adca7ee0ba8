/*
 * Gives the setup code in this package the view ids of the app's generated R class, under the same
 * names.
 */
package org.dmfs.android.autodiscovery;

import com.dorrinia.connect.sync.R;

/**
 * View ids of the setup layouts.
 */
public final class ViewIds
{
	public static final int container = R.id.container;
	public static final int input = R.id.input;
	public static final int hint = R.id.hint;
	public static final int manualSetup = R.id.manualSetup;
	public static final int nextButton = R.id.nextButton;
	public static final int submitButton = R.id.submitButton;
}
