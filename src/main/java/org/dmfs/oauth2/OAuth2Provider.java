package org.dmfs.oauth2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.impl.client.DefaultHttpClient;
import org.dmfs.apachehttp.HttpClientWrapper;
import org.dmfs.httpclient.ClientRequest;
import org.dmfs.httpclient.ContentType;
import org.dmfs.httpclient.ExecutionOptions;
import org.dmfs.httpclient.HttpMethod;
import org.dmfs.httpclient.HttpRequest;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.RequestEntity;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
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

		JSONObject response;
		try
		{
			response = (JSONObject) new HttpClientWrapper(new DefaultHttpClient()).execute(tokenEndpoint.uri, new TokenRequest(form),
				ExecutionOptions.defaults());
		}
		catch (ProtocolError e)
		{
			throw new OAuth2ResponseException("can't send token request", e);
		}
		catch (ProtocolException e)
		{
			throw new OAuth2ResponseException("token endpoint answered without JSON", e);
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


	private static String encode(String value) throws IOException
	{
		return URLEncoder.encode(value, "UTF-8");
	}


	/**
	 * A form POST to the token endpoint; its result is the JSON object of the answer, whatever the status.
	 */
	private final static class TokenRequest implements ClientRequest
	{
		private final byte[] form;


		public TokenRequest(String form) throws IOException
		{
			this.form = form.getBytes("UTF-8");
		}


		@Override
		public HttpMethod method()
		{
			return HttpMethod.POST;
		}


		@Override
		public void updateRequest(HttpRequest request)
		{
			request.setHeader("Accept", "application/json");
		}


		@Override
		public RequestEntity requestEntity()
		{
			return new RequestEntity()
			{
				@Override
				public long contentLength()
				{
					return form.length;
				}


				@Override
				public ContentType contentType()
				{
					return new ContentType("application/x-www-form-urlencoded");
				}


				@Override
				public void writeContent(OutputStream out) throws IOException
				{
					out.write(form);
				}
			};
		}


		@Override
		public Object handleResponse(HttpResponse response) throws IOException, ProtocolException
		{
			InputStream in = response.responseEntity() == null ? null : response.responseEntity().contentStream();
			if (in == null)
			{
				throw new ProtocolException("no content");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			try
			{
				return new JSONObject(out.toString("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new ProtocolException("status " + response.status() + " without JSON");
			}
		}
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
