package org.dmfs.android.authenticator.secrets;

import android.content.Context;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.dmfs.android.authenticator.Password;


/**
 * A user name and password, sent to the server as they are.
 */
public final class UserCredentialsAuthToken extends AuthToken implements Password
{
	public UserCredentialsAuthToken(Context context, String username, String password, String realm)
	{
		this(context, new String[] { username, password, realm });
	}


	private UserCredentialsAuthToken(Context context, String[] values)
	{
		super(context, values);
	}


	@Override
	public Credentials getCredentials()
	{
		return new UsernamePasswordCredentials(getUsername(), getPassword());
	}


	public String getUsername()
	{
		return values[0];
	}


	public String getPassword()
	{
		return values[1];
	}


	/**
	 * The realm these credentials are for, <code>null</code> for any.
	 */
	public String getRealm()
	{
		return values[2];
	}
}
