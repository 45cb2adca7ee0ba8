package org.dmfs.dav.model;

import java.util.Collection;
import java.util.Map;

import org.dmfs.xml.DataKey;

/**
 * Changes of a collection's properties: the keys to remove and the values to set.
 */
public interface PropertyUpdate
{
	/**
	 * The keys to remove, or null.
	 */
	public Collection<DataKey> getRemovals();


	/**
	 * The values to set by key, or null.
	 */
	public Map<DataKey, Object> getUpdates();
}
