package org.dmfs.android.retentionmagic;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * A {@link Fragment} whose {@link Retain} fields are kept in its instance state and restored before its <code>onCreate</code> goes on.
 */
public abstract class RetentionFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RetentionMagic.restore(this, savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState);
	}
}
