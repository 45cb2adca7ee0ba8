package org.dmfs.tasks.model;

/**
 * Listens for changes of the values in a {@link ContentSet}.
 */
public interface OnContentChangeListener
{
	/**
	 * Called when values of the set have been loaded or changed.
	 */
	void onValuesChanged(ContentSet contentSet);


	/**
	 * Called when the values of the set have been dropped.
	 */
	void onValuesReset(ContentSet oldValues);
}
