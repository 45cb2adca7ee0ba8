package org.dmfs.oauth2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;

import org.dmfs.oauth2.errors.OAuth2ProtocolException;
import org.dmfs.oauth2.errors.OAuth2ResponseException;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Gets access tokens from the token endpoint of an OAuth2 service. The scope is the "scope" parameter of the config URI's fragment.
 */
public final class OAuth2Provider
{
	private final AuthorizationEndpoint authorizationEndpoint;
	private final TokenEndpoint tokenEndpoint;
	private final String scope;
	private OAuth2Client client;

	private String accessToken;
	private String refreshToken;
	private long expiresIn;


	public OAuth2Provider(URI config, AuthorizationEndpoint authorizationEndpoint, TokenEndpoint tokenEndpoint)
	{
		this.authorizationEndpoint = authorizationEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		this.scope = new UriParameters(config).get("scope");
	}


	public void setClient(OAuth2Client client)
	{
		this.client = client;
	}


	/**
	 * With <code>null</code> returns the URL of the service's sign-in page. With the URL that the page redirected to, gets the tokens for the
	 * code it carries and returns <code>null</code>.
	 */
	public String authorize(String redirect) throws IOException, OAuth2ProtocolException, OAuth2ResponseException
	{
		if (redirect == null)
		{
			String url = authorizationEndpoint.uri + "?response_type=code&client_id=" + encode(client.clientId) + "&redirect_uri="
				+ encode(client.redirectUri);
			return scope == null ? url : url + "&scope=" + encode(scope);
		}
		UriParameters parameters = new UriParameters(URI.create(redirect).getRawQuery());
		if (parameters.get("error") != null)
		{
			throw new OAuth2ProtocolException(parameters.get("error"), parameters.get("error_description"));
		}
		if (parameters.get("code") == null)
		{
			throw new OAuth2ResponseException("no code in " + redirect, null);
		}
		requestToken("grant_type=authorization_code&code=" + encode(parameters.get("code")) + "&redirect_uri=" + encode(client.redirectUri));
		return null;
	}


	/**
	 * Returns the URL that the sign-in page redirects to when it is done.
	 */
	public String getRedirectUrl()
	{
		return client.redirectUri;
	}


	/**
	 * Gets a new access token for the given refresh token.
	 */
	public void useRefreshToken(String refreshToken) throws IOException, OAuth2ProtocolException, OAuth2ResponseException
	{
		this.refreshToken = refreshToken;
		requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken));
	}


	private void requestToken(String form) throws IOException, OAuth2ProtocolException, OAuth2ResponseException
	{
		if (scope != null)
		{
			form += "&scope=" + encode(scope);
		}
		if (client != null)
		{
			form += "&client_id=" + encode(client.clientId);
			if (client.clientSecret != null)
			{
				form += "&client_secret=" + encode(client.clientSecret);
			}
		}

		HttpURLConnection connection = (HttpURLConnection) tokenEndpoint.uri.toURL().openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			JSONObject response;
			try
			{
				response = new JSONObject(read(in));
			}
			catch (JSONException e)
			{
				throw new OAuth2ResponseException("token endpoint answered " + status + " without JSON", e);
			}
			if (response.has("error"))
			{
				throw new OAuth2ProtocolException(response.optString("error"), response.optString("error_description", null));
			}
			try
			{
				accessToken = response.getString("access_token");
				// expires_in is given in seconds
				expiresIn = response.getLong("expires_in") * 1000;
				refreshToken = response.optString("refresh_token", refreshToken);
			}
			catch (JSONException e)
			{
				throw new OAuth2ResponseException("invalid token response", e);
			}
		}
		finally
		{
			connection.disconnect();
		}
	}


	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value, "UTF-8");
	}


	private static String read(InputStream in) throws IOException
	{
		if (in == null)
		{
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}


	public String getAccessToken()
	{
		return accessToken;
	}


	/**
	 * Returns the refresh token.
	 */
	public String getToken()
	{
		return refreshToken;
	}


	/**
	 * Returns how long the access token is valid, in milliseconds.
	 */
	public long getExpiresIn()
	{
		return expiresIn;
	}
}
