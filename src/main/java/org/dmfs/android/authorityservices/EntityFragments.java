package org.dmfs.android.authorityservices;

import android.os.Bundle;

/**
 * Creates {@link EntityFragment}s.
 */
public final class EntityFragments
{
	private EntityFragments()
	{
	}


	/**
	 * Returns an editor that shows the given title and colour until the entity is loaded.
	 */
	public static EntityFragment newInstance(String titleHint, Integer colorHint)
	{
		EntityFragment fragment = new EntityFragment();
		Bundle args = new Bundle(2);
		args.putString(EntityFragment.ARG_TITLE, titleHint);
		if (colorHint != null)
		{
			args.putInt(EntityFragment.ARG_COLOR, colorHint);
		}
		fragment.setArguments(args);
		return fragment;
	}
}
