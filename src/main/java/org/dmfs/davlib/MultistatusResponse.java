package org.dmfs.davlib;

import java.util.ArrayList;
import java.util.List;

import org.dmfs.dav.webdav.ResourceResponse;

/**
 * The resources of a multistatus.
 */
public class MultistatusResponse
{
	private final List<ResourceResponse> responses = new ArrayList<ResourceResponse>();


	public void add(ResourceResponse response)
	{
		responses.add(response);
	}


	public boolean hasResponses()
	{
		return !responses.isEmpty();
	}


	public List<ResourceResponse> getResponses()
	{
		return responses;
	}


	/**
	 * The properties of the first (for depth 0 the only) resource, or null.
	 */
	public ResourceResponse getProperties()
	{
		return responses.isEmpty() ? null : responses.get(0);
	}


	/**
	 * Marks the response as read; the body has already been read.
	 */
	public void consume()
	{
	}


	public void release()
	{
		responses.clear();
	}
}
