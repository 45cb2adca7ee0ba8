package org.dmfs.android.authenticator.secrets;

import android.content.Context;


/**
 * The alias of a client certificate and the key store that holds it (see {@link ClientCertSecret}).
 */
public final class ClientCertAuthToken extends AuthToken
{
	public ClientCertAuthToken(Context context, String alias, String keyPassword, String storeName, String storePassword)
	{
		this(context, new String[] { alias, keyPassword, storeName, storePassword });
	}


	private ClientCertAuthToken(Context context, String[] values)
	{
		super(context, values);
	}


	public String getAlias()
	{
		return values[0];
	}


	public String getKeyPassword()
	{
		return values[1];
	}


	public String getStoreName()
	{
		return values[2];
	}


	public String getStorePassword()
	{
		return values[3];
	}
}
