package org.dmfs.android.authenticator.mme;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Fetches the {@link AccountSettings} of an account from the MobileMe account-settings service. The service is at the URL of the system
 * property {@value #SERVICE_URL_PROPERTY}; without it no account has such settings.
 */
public final class AccountSettingsFactory
{
	public final static String SERVICE_URL_PROPERTY = "org.dmfs.mme.account_settings_url";


	/**
	 * Returns the settings of the given account.
	 * 
	 * @param keyStore
	 *            The trust store to check the service's certificate with, <code>null</code> for the system's.
	 * @throws AuthenticationException
	 *             if the service refuses the credentials.
	 * @throws AccountSettingsException
	 *             if the service has no settings for the account.
	 */
	public static AccountSettings create(String username, String password, KeyStore keyStore) throws IOException, AuthenticationException,
		AccountSettingsException
	{
		String url = System.getProperty(SERVICE_URL_PROPERTY);
		if (url == null)
		{
			throw new AccountSettingsException("no account settings service");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if (keyStore != null && connection instanceof HttpsURLConnection)
			{
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(keyStore);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
			{
				throw new AuthenticationException("account settings service refused the credentials of " + username);
			}
			if (status != HttpURLConnection.HTTP_OK)
			{
				throw new AccountSettingsException("account settings service answered " + status);
			}
			JSONObject settings = new JSONObject(read(connection.getInputStream()));
			return new AccountSettings(settings.getString("username"), settings.getString("password"));
		}
		catch (GeneralSecurityException e)
		{
			throw new AccountSettingsException("can't use trust store", e);
		}
		catch (JSONException e)
		{
			throw new AccountSettingsException("invalid account settings", e);
		}
		finally
		{
			connection.disconnect();
		}
	}


	static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
