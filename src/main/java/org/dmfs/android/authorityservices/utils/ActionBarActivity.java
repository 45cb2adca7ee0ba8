package org.dmfs.android.authorityservices.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.dmfs.android.retentionmagic.RetentionMagic;
import org.dmfs.android.retentionmagic.annotations.Retain;

/**
 * Base of the activities of this package: its {@link Retain} fields are taken from the start intent's extras and kept in the instance state, before
 * the subclass's <code>onCreate</code> goes on after <code>super.onCreate</code>.
 */
public abstract class ActionBarActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RetentionMagic.restore(this, getIntent().getExtras());
		RetentionMagic.restore(this, savedInstanceState);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		RetentionMagic.store(this, outState);
	}
}
