package org.dmfs.tasks.utils;

import org.dmfs.tasks.model.ContentSet;

/**
 * Listens for the end of loading a {@link ContentSet}.
 */
public interface OnContentLoadedListener
{
	void onContentLoaded(ContentSet contentSet);
}
