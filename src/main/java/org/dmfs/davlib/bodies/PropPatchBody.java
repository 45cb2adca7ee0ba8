/*
 * Builds a PROPPATCH body from set and remove entries, with no Depth header.
 */
package org.dmfs.davlib.bodies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dmfs.davlib.DavContext;
import org.dmfs.xml.DataKey;

/**
 * The body of a PROPPATCH: values to set and properties to remove.
 */
public class PropPatchBody extends XmlBody
{
	/**
	 * Each setProperty or removeProperty call adds one entry to its block and the key to keys,
	 * whose namespaces are declared on the root.
	 */
	private final List<Map.Entry<DataKey, Object>> set = list();
	private final List<Map.Entry<DataKey, Object>> remove = list();
	private final List<DataKey> keys = new ArrayList<DataKey>();


	public PropPatchBody(DavContext context)
	{
		super(context, "PROPPATCH", null);
	}


	public void setProperty(DataKey key, Object value)
	{
		set.add(entry(key, value));
		keys.add(key);
	}


	public void removeProperty(DataKey key)
	{
		remove.add(entry(key, null));
		keys.add(key);
	}


	@Override
	Map.Entry<DataKey, Object> root()
	{
		List<Map.Entry<DataKey, Object>> update = list();
		// The set block is always written before the remove block, whatever the call order. A
		// block with no entries is left out. With neither, an empty propertyupdate is written.
		for (String action : new String[] { "set", "remove" })
		{
			List<Map.Entry<DataKey, Object>> props = "set".equals(action) ? set : remove;
			if (!props.isEmpty())
			{
				List<Map.Entry<DataKey, Object>> prop = list();
				prop.add(entry(element("prop"), props));
				update.add(entry(element(action), prop));
			}
		}
		return entry(element("propertyupdate"), update);
	}


	@Override
	List<DataKey> keys()
	{
		return keys;
	}
}
