package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * The client certificate of an account: its alias, and the key store that holds it. Without a store name the certificate is taken from the
 * Android KeyChain, else from the PKCS12 file of that name in the app's files folder.
 */
public final class ClientCertSecret extends StoredSecret
{
	public final static String TYPE = "clientcert";


	public ClientCertSecret(Context context, String username, String password, String certAlias, String realm)
	{
		super(context, TYPE);
		put("username", username);
		put("password", password);
		put("alias", certAlias);
		put("realm", realm);
	}


	public ClientCertSecret(String stored)
	{
		super(TYPE, stored);
	}


	public String getAlias()
	{
		return get("alias");
	}


	public String getKeyPassword()
	{
		return get("key_password");
	}


	public String getStoreName()
	{
		return get("store_name");
	}


	public String getStorePassword()
	{
		return get("store_password");
	}
}
