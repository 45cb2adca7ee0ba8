package org.dmfs.dav.model;

/**
 * The Depth header of a PROPFIND.
 */
public enum Depth
{
	zero("0"), one("1"), infinity("infinity");

	public final String value;


	private Depth(String value)
	{
		this.value = value;
	}
}
