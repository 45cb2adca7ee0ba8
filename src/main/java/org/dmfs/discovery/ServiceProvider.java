/*
 * Parses the provider object of a discovery response, where only name is required and every other
 * string defaults to null when its key is absent. Values are collected in locals and copied to the
 * final fields after the try block, so a JSONException, rethrown as DiscoveryException, never
 * leaves a partly built object.
 */
package org.dmfs.discovery;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProvider
{
	private final String name;
	private final String description;
	private final String image;
	private final String email;
	private final String contactUri;
	private final String manage;
	private final String passwordReset;
	private final int ttl;


	public ServiceProvider(JSONObject description) throws DiscoveryException
	{
		String mName;
		String mDescription;
		String mImage;
		String mEmail;
		String mContactUri;
		String mManage;
		String mPasswordReset = null;
		int mTtl = -1;
		try
		{
			mName = description.getString("name");
			mDescription = description.has("description") ? description.getString("description") : null;
			mImage = description.has("image") ? description.getString("image") : null;
			// email and uri sit under an optional contact object, and without it both stay null. A
			// contact that lacks either key also yields null for that key.
			if (description.has("contact"))
			{
				JSONObject contact = description.getJSONObject("contact");
				mEmail = contact.has("email") ? contact.getString("email") : null;
				mContactUri = contact.has("uri") ? contact.getString("uri") : null;
			}
			else
			{
				mEmail = null;
				mContactUri = null;
			}
			mManage = description.has("manage") ? description.getString("manage") : null;
			if (description.has("password-reset"))
			{
				mPasswordReset = description.getString("password-reset");
			}
			// ttl defaults to -1 when the key is absent.
			mTtl = description.has("ttl") ? description.getInt("ttl") : -1;
		}
		catch (JSONException e)
		{
			throw new DiscoveryException("Malformed provider object in ServiceDiscovery response.", e);
		}
		name = mName;
		this.description = mDescription;
		image = mImage;
		email = mEmail;
		contactUri = mContactUri;
		manage = mManage;
		passwordReset = mPasswordReset;
		ttl = mTtl;
	}


	public final String getName()
	{
		return name;
	}
}
