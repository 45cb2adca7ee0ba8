package org.dmfs.android.authorityservices;

import com.dorrinia.connect.sync.R;

/**
 * Views of the layouts of this package.
 */
public final class ViewIds
{
	public static final int fragmentContainer = R.id.authority_fragment_container;

	public static final int toolbar = R.id.authority_toolbar;
}
