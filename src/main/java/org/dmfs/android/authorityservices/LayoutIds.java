package org.dmfs.android.authorityservices;

import com.dorrinia.connect.sync.R;

/**
 * Layouts of this package.
 */
public final class LayoutIds
{
	/**
	 * The collections screen: a toolbar ({@link ViewIds#toolbar}) above the fragment container ({@link ViewIds#fragmentContainer}).
	 */
	public static final int activityLayout = R.layout.authority_activity;

	/**
	 * The title of a section, its text in {@code android:id/title}.
	 */
	public static final int sectionTitle = R.layout.authority_section_title;

	/**
	 * The editor of a collection's settings.
	 */
	public static final int entityLayout = R.layout.authority_entity;
}
