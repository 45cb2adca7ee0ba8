package org.dmfs.dav;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.apachehttp.HostNameResolver;
import org.dmfs.dav.exceptions.AuthorizationException;
import org.dmfs.dav.exceptions.DavException;
import org.dmfs.dav.methods.DavRequest;
import org.dmfs.dav.methods.OptionsRequest;
import org.dmfs.dav.methods.PropFindRequest;
import org.dmfs.dav.properties.MultistatusParser;
import org.dmfs.dav.properties.Property;
import org.dmfs.dav.properties.PropertyResponse;
import org.dmfs.dav.properties.ResponseVisitor;
import org.dmfs.dav.properties.TextProperty;
import org.dmfs.httpclient.options.RequestOptions;

/**
 * A WebDAV client on Apache HttpClient: credentials (Basic/Digest, preemptive Basic when asked), the app's TLS socket factory, user agent, timeouts and
 * redirects for every method.
 */
public class WebDavClient
{
	/**
	 * The URI of the resource this client works on.
	 */
	protected URI baseUri;

	/**
	 * Same as {@link #baseUri}, absolute, to compare with the hrefs of a multistatus.
	 */
	protected URI collectionUri;

	protected HttpClient httpClient;

	/**
	 * In strict mode answers that break the protocol are not accepted.
	 */
	protected boolean strictMode = false;

	/**
	 * The sync-token of the last sync-collection.
	 */
	protected String syncToken;

	private final DefaultHttpClient client;
	private final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
	private final SslSocketFactory sslSocketFactory;
	private boolean preemptiveAuth = false;
	private String authScheme;
	private boolean syncStateDiscarded = false;
	private OptionsRequest options;


	public WebDavClient(String url)
	{
		baseUri = URI.create(url);
		collectionUri = baseUri;
		try
		{
			sslSocketFactory = new SslSocketFactory(new CertificateTrustManager());
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("can't load the system trust store", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("can't load the system trust store", e);
		}
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", sslSocketFactory, 443));
		client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes, new HostNameResolver()));
		client.setCredentialsProvider(credentialsProvider);
		client.setRedirectStrategy(new DefaultRedirectStrategy()
		{
			@Override
			protected boolean isRedirectable(String method)
			{
				return true;
			}


			@Override
			public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException
			{
				URI target = getLocationURI(request, response, context);
				String method = request.getRequestLine().getMethod();
				if ("GET".equals(method) || "HEAD".equals(method))
				{
					return super.getRedirect(request, response, context);
				}
				// keep the method and the body of a DAV request
				return RequestBuilder.copy(request).setUri(target).build();
			}
		});
		setSocketTimeout(60000);
		httpClient = client;
	}


	/**
	 * Sets the user agent; the product of the given options is appended.
	 */
	public void setUserAgent(String userAgent, RequestOptions product)
	{
		String productToken = product == null ? null : product.getProductToken();
		HttpProtocolParams.setUserAgent(client.getParams(), productToken == null ? userAgent : userAgent + " " + productToken);
	}


	/**
	 * Sets the connect and read timeout in milliseconds.
	 */
	public void setSocketTimeout(int timeout)
	{
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
	}


	/**
	 * Sets the connect and read timeout in seconds.
	 */
	public void setTimeout(int seconds)
	{
		setSocketTimeout(seconds * 1000);
	}


	public void setCredentials(Credentials credentials)
	{
		credentialsProvider.setCredentials(AuthScope.ANY, credentials);
	}


	public void setCredentials(Credentials credentials, boolean preemptive)
	{
		setCredentials(credentials);
		setPreemptiveAuth(preemptive);
	}


	public void setCredentials(String user, String password)
	{
		setCredentials(new UsernamePasswordCredentials(user, password));
	}


	/**
	 * Lets an authentication session set up the HTTP client (credentials, auth schemes, interceptors).
	 */
	public void setAuthenticator(AuthenticationDelegate authenticator)
	{
		authenticator.authenticate(client);
	}


	/**
	 * Sends Basic credentials with the first request instead of waiting for a challenge.
	 */
	public void setPreemptiveAuth(boolean preemptive)
	{
		preemptiveAuth = preemptive;
	}


	/**
	 * The name of the auth scheme the server asked for last ("basic", "digest", ...), or null.
	 */
	public String getAuthScheme()
	{
		return authScheme;
	}


	/**
	 * Sets the app's store of certificates the user accepted.
	 */
	public void setTrustStore(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException
	{
		sslSocketFactory.setTrustStore(trustStore);
	}


	/**
	 * Sets the client certificate store.
	 */
	public void setClientKeyStore(KeyStore keyStore)
	{
		sslSocketFactory.loadKeyManagers(keyStore);
	}


	/**
	 * Trusts the given server certificate for this client.
	 */
	public void setTrustedCertificate(X509Certificate certificate)
	{
		sslSocketFactory.getTrustManager().setTrustedCertificate(certificate);
	}


	public void setHostnameVerifier(X509HostnameVerifier verifier)
	{
		sslSocketFactory.setHostnameVerifier(verifier);
	}


	/**
	 * Trusts only the system's trust anchors.
	 */
	public void setParanoidTls(boolean paranoid)
	{
		sslSocketFactory.setStrictMode(paranoid);
	}


	/**
	 * Sends a request and stores the answer in it. A multistatus is parsed and each response handed to the request's handler.
	 * 
	 * @return true on a 2xx status.
	 * @throws AuthorizationException
	 *             if the server refused the credentials.
	 */
	public boolean execute(DavRequest request) throws IOException, DavException, AuthorizationException
	{
		HttpClientContext context = HttpClientContext.create();
		if (preemptiveAuth)
		{
			BasicAuthCache authCache = new BasicAuthCache();
			URI uri = request.getUri();
			authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), new BasicScheme());
			context.setAuthCache(authCache);
		}
		HttpResponse response = client.execute(request.toHttpRequest(), context);
		if (response.getEntity() != null)
		{
			// read the answer at once, so the connection goes back to the pool whatever the caller does
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		AuthState authState = context.getTargetAuthState();
		AuthScheme scheme = authState == null ? null : authState.getAuthScheme();
		if (scheme != null)
		{
			authScheme = scheme.getSchemeName();
		}
		request.setResponse(response);
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_UNAUTHORIZED)
		{
			EntityUtils.consume(response.getEntity());
			throw new AuthorizationException("authorization failed for " + request.getUri(), null);
		}
		if (status == HttpStatus.SC_MULTI_STATUS && response.getEntity() != null)
		{
			HttpEntity entity = response.getEntity();
			try
			{
				MultistatusParser parser = new MultistatusParser();
				parser.parse(entity.getContent(), null, request.getUri(), new ResponseVisitor()
				{
					@Override
					public boolean handleResponse(PropertyResponse r)
					{
						return request.handleResponse(r);
					}
				});
				request.setResponseSyncToken(parser.getSyncToken());
			}
			finally
			{
				EntityUtils.consume(entity);
			}
		}
		return status >= 200 && status < 300;
	}


	/**
	 * Checks that the server speaks WebDAV (an OPTIONS answer with a DAV header).
	 */
	public boolean detectDavServer() throws IOException, DavException, AuthorizationException
	{
		options = new OptionsRequest(baseUri);
		return execute(options) && !options.lacksDavHeader();
	}


	/**
	 * The first value of a header of the last {@link #detectDavServer()} answer, or null.
	 */
	public String getHeaderValue(String header)
	{
		List<Header> values = options == null ? null : options.getHeaders(header);
		return values == null || values.isEmpty() ? null : values.get(0).getValue();
	}


	/**
	 * Sends the requests through the given HTTP proxy (null for none).
	 */
	public void setProxy(HttpHost proxy)
	{
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	}


	/**
	 * Finds the principals at the candidate paths: the current-user-principal (or principal-URL) of the first candidate that names one.
	 * 
	 * @return the absolute principal hrefs, or null.
	 */
	public Set<String> findPrincipals(List<String> candidates) throws IOException, DavException, AuthorizationException
	{
		if (candidates == null)
		{
			return null;
		}
		for (String candidate : candidates)
		{
			PropFindRequest propFind = new PropFindRequest(baseUri.resolve(candidate));
			propFind.addProperty(Property.of("current-user-principal"));
			propFind.addProperty(Property.of("principal-URL"));
			try
			{
				if (!execute(propFind))
				{
					continue;
				}
			}
			catch (AuthorizationException e)
			{
				continue;
			}
			Set<String> result = new HashSet<String>();
			java.util.Iterator<PropertyResponse> responses = propFind.getResponses();
			while (responses.hasNext())
			{
				PropertyResponse response = responses.next();
				for (String name : new String[] { "current-user-principal", "principal-URL" })
				{
					Property p = response.getProperty(name, "DAV:");
					if (p instanceof TextProperty && !((TextProperty) p).isEmpty())
					{
						result.add(response.getHref().resolve(((TextProperty) p).getValue()).toString());
					}
				}
			}
			if (!result.isEmpty())
			{
				return result;
			}
		}
		return null;
	}


	/**
	 * Resolves a mount point to the href the server answers for it, or null.
	 */
	public String resolveMountpoint(String href) throws IOException, DavException, AuthorizationException
	{
		PropFindRequest propFind = new PropFindRequest(baseUri.resolve(href));
		propFind.addProperty(Property.of("resourcetype"));
		if (execute(propFind))
		{
			java.util.Iterator<PropertyResponse> responses = propFind.getResponses();
			if (responses.hasNext())
			{
				return responses.next().getHref().getRawPath();
			}
		}
		return null;
	}


	/**
	 * Marks the result of the last sync-collection as incomplete: the sync token is dropped and the collection has to be synced again.
	 */
	public void discardSyncState()
	{
		syncStateDiscarded = true;
	}


	/**
	 * True if the last sync was incomplete and has to be repeated.
	 */
	public boolean needsResync()
	{
		return syncStateDiscarded;
	}


	public String getSyncToken()
	{
		return syncToken;
	}


	/**
	 * Shuts the connections down.
	 */
	public void close()
	{
		client.getConnectionManager().shutdown();
	}
}
