package org.dmfs.xmlobjects.pull;

/**
 * A value that a builder may reuse for the next element instead of creating a new one.
 */
public interface Recyclable
{
	/**
	 * Resets all fields to their defaults.
	 */
	public void recycle();
}
