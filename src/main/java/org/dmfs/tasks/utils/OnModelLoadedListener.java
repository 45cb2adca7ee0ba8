package org.dmfs.tasks.utils;

import org.dmfs.tasks.model.Model;

/**
 * Listens for the {@link Model} that an {@link AsyncModelLoader} loads.
 */
public interface OnModelLoadedListener
{
	void onModelLoaded(Model model);
}
