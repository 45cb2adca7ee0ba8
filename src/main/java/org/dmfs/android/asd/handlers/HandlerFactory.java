/*
 * Holds one entry of the discovery-handler XML configuration, whose class and config attributes
 * are filled in by reflection, and turns it into a DiscoveryHandler. The two DataKeys describe a
 * "handler" element and a "discovery-handlers" list of such elements, both registered in the
 * shared Provider XML context.
 */
package org.dmfs.android.asd.handlers;

import android.content.Context;

import org.dmfs.android.xml.builder.ReflectionObjectBuilder;
import org.dmfs.xml.DataKey;
import org.dmfs.xml.QualifiedName;
import org.dmfs.xml.builder.ListObjectBuilder;
import org.dmfs.xml.builder.annotations.Attribute;

public class HandlerFactory
{
	@Attribute(name = "class")
	private String className;

	@Attribute(name = "config")
	private int configResId = 0;

	private DiscoveryHandler handler;

	public final static DataKey handlerConfig = DataKey.create(QualifiedName.get("handler"),
			new ReflectionObjectBuilder(HandlerFactory.class), Provider.xmlConverter);

	public final static DataKey discoveryHandlersConfig = DataKey.create(QualifiedName.get("discovery-handlers"),
			new ListObjectBuilder(handlerConfig), Provider.xmlConverter);


	/**
	 * Needs a public no-argument constructor on the named class. Any exception, such as an unknown
	 * class or a class that does not implement DiscoveryHandler, yields null. The handler field is
	 * never assigned in this class, so each call creates a new instance.
	 */
	public final DiscoveryHandler createHandler(Context context)
	{
		if (handler != null)
		{
			return handler;
		}

		try
		{
			DiscoveryHandler newHandler = (DiscoveryHandler) Class.forName(className).newInstance();
			if (configResId != 0)
			{
				newHandler.initialize(context, configResId);
			}
			return newHandler;
		}
		catch (Exception e)
		{
		}

		return null;
	}
}
