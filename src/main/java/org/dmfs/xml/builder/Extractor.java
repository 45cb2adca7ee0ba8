package org.dmfs.xml.builder;

/**
 * Maps a value to the key it is stored under in a {@link KeyedMapBuilder}'s map.
 */
public interface Extractor
{
	public Object extract(Object source);
}
