/*
 * Reads a JSON resource descriptor into a subject URI and a list of links. The constructor copies
 * all entries of the links array once. Each call to getLinks then filters that list into a new
 * list, so a caller can change the result without touching this object.
 */
package org.dmfs.webfinger;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON resource descriptor (RFC 7033): the subject and its links.
 */
public final class WebFingerResource
{
	private final URI subject;
	private final List<WebFingerLink> links = new ArrayList<WebFingerLink>();


	public WebFingerResource(JSONObject descriptor) throws JSONException
	{
		subject = URI.create(descriptor.getString("subject"));
		JSONArray array = descriptor.optJSONArray("links");
		// A missing links member leaves the list empty. An entry that isn't a JSON object makes
		// getJSONObject throw a JSONException.
		for (int i = 0; array != null && i < array.length(); ++i)
		{
			JSONObject link = array.getJSONObject(i);
			links.add(new WebFingerLink(link.optString("rel", null), link.optString("href", null)));
		}
	}


	public URI getSubject()
	{
		return subject;
	}


	/**
	 * The links of the relation type.
	 */
	public List<WebFingerLink> getLinks(String rel)
	{
		List<WebFingerLink> result = new ArrayList<WebFingerLink>();
		for (WebFingerLink link : links)
		{
			// Called on rel, so links stored with a null rel never match. Because of this, rel
			// itself must not be null.
			if (rel.equals(link.getRel()))
			{
				result.add(link);
			}
		}
		return result;
	}
}
