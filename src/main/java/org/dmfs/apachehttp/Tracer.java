package org.dmfs.apachehttp;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.dmfs.dav.CertificateTrustManager;
import org.dmfs.dav.SslSocketFactory;
import org.dmfs.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes HTTP clients that share user agent, auth schemes and TLS settings, and, once started, log each request and status under the tracer's name.
 */
public class Tracer
{
	private String name = "http";
	private String userAgent;
	private final List<AuthSchemeFactory> authSchemes = new ArrayList<AuthSchemeFactory>(4);
	private KeyStore trustStore;
	private X509HostnameVerifier hostnameVerifier;
	private volatile boolean started = false;


	public void setName(String name)
	{
		this.name = name;
	}


	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}


	/**
	 * Adds an auth scheme the clients offer, registered under the name of its schemes.
	 */
	public void addAuthScheme(AuthSchemeFactory factory)
	{
		authSchemes.add(factory);
	}


	public void setTrustStore(KeyStore trustStore)
	{
		this.trustStore = trustStore;
	}


	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}


	/**
	 * Starts logging the traffic of the clients.
	 */
	public void start()
	{
		started = true;
	}


	/**
	 * Same as {@link #start()}.
	 */
	public void init()
	{
		start();
	}


	public HttpClientWrapper createClient()
	{
		return new HttpClientWrapper(newClient());
	}


	public TracerSession newSession()
	{
		return new TracerSession(newClient());
	}


	private DefaultHttpClient newClient()
	{
		SslSocketFactory sslSocketFactory;
		try
		{
			sslSocketFactory = new SslSocketFactory(new CertificateTrustManager());
			sslSocketFactory.setTrustStore(trustStore);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("can't load trust store", e);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException("can't load trust store", e);
		}
		if (hostnameVerifier != null)
		{
			sslSocketFactory.setHostnameVerifier(hostnameVerifier);
		}
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", sslSocketFactory, 443));
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes, new HostNameResolver()));
		if (userAgent != null)
		{
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		}
		for (AuthSchemeFactory factory : authSchemes)
		{
			client.getAuthSchemes().register(factory.newInstance(new BasicHttpParams()).getSchemeName(), factory);
		}
		client.addRequestInterceptor(new HttpRequestInterceptor()
		{
			@Override
			public void process(HttpRequest request, HttpContext context) throws HttpException, IOException
			{
				if (started)
				{
					Logger.debug(name, request.getRequestLine().toString());
				}
			}
		});
		client.addResponseInterceptor(new HttpResponseInterceptor()
		{
			@Override
			public void process(HttpResponse response, HttpContext context) throws HttpException, IOException
			{
				if (started)
				{
					Logger.debug(name, response.getStatusLine().toString());
				}
			}
		});
		return client;
	}
}
