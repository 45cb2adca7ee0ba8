package org.dmfs.tasks.utils;

import android.content.Context;
import android.os.AsyncTask;

import org.dmfs.tasks.model.Model;

/**
 * Loads the {@link Model} of an account type off the main thread and hands it to an {@link OnModelLoadedListener}.
 */
public class AsyncModelLoader extends AsyncTask<String, Void, Model>
{
	private final OnModelLoadedListener mListener;


	/**
	 * @param context
	 *            Not needed while all account types share one {@link Model}.
	 */
	public AsyncModelLoader(Context context, OnModelLoadedListener listener)
	{
		mListener = listener;
	}


	@Override
	protected Model doInBackground(String... accountTypes)
	{
		return new Model(accountTypes[0]);
	}


	@Override
	protected void onPostExecute(Model model)
	{
		mListener.onModelLoaded(model);
	}
}
