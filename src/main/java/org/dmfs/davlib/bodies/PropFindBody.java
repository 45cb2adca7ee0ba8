/*
 * Builds a PROPFIND body: a propfind element around a prop element that holds one entry per added
 * key, each with a null value. The same key list tells XmlBody which namespaces to declare. Keys
 * are kept in the order added, and a key added twice is written twice.
 */
package org.dmfs.davlib.bodies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dmfs.davlib.DavContext;
import org.dmfs.dav.model.Depth;
import org.dmfs.xml.DataKey;

/**
 * The body of a PROPFIND of the added keys.
 */
public class PropFindBody extends XmlBody
{
	private final List<DataKey> keys = new ArrayList<DataKey>();


	public PropFindBody(DavContext context, Depth depth)
	{
		super(context, "PROPFIND", depth);
	}


	public void addProperty(DataKey key)
	{
		keys.add(key);
	}


	public void addProperties(DataKey... keys)
	{
		for (DataKey key : keys)
		{
			addProperty(key);
		}
	}


	@Override
	Map.Entry<DataKey, Object> root()
	{
		// The tree is built fresh from keys on each call, so keys added later still appear.
		List<Map.Entry<DataKey, Object>> props = list();
		for (DataKey key : keys)
		{
			props.add(entry(key, null));
		}
		List<Map.Entry<DataKey, Object>> propfind = list();
		propfind.add(entry(element("prop"), props));
		return entry(element("propfind"), propfind);
	}


	@Override
	List<DataKey> keys()
	{
		return keys;
	}
}
