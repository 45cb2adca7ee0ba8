package org.dmfs.xmlobjects.pull;

import org.dmfs.android.xml.ConfigContext;
import org.dmfs.xml.DataKey;

/**
 * The state of one parse, handed to every builder.
 */
public class ParserContext
{
	ConfigContext configContext;


	/**
	 * Returns the {@link ConfigContext} the parser was made with, or null.
	 */
	public final ConfigContext getConfigContext()
	{
		return configContext;
	}


	/**
	 * Called by builders with a value that is complete before the document ends. This context keeps nothing; a subclass may handle the values.
	 */
	public void notifyValue(DataKey key, Object value)
	{
	}
}
