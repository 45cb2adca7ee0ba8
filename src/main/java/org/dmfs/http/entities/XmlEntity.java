package org.dmfs.http.entities;

import java.io.IOException;

import org.apache.http.entity.ByteArrayEntity;
import org.dmfs.davlib.bodies.XmlBody;
import org.dmfs.dav.model.Depth;

/**
 * A repeatable XML request entity of a DAV method body; it carries the method and depth to the executor.
 */
public class XmlEntity extends ByteArrayEntity
{
	public final String method;
	public final Depth depth;


	public XmlEntity(XmlBody body) throws IOException
	{
		super(body.toByteArray());
		setContentType("application/xml; charset=utf-8");
		method = body.getMethod();
		depth = body.getDepth();
	}
}
