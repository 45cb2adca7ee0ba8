/*
 * Authenticates HTTP clients with a client certificate. getKeyStore fetches the key and chain for
 * the token's alias, either from the Android KeyChain or from a PKCS12 file in the app's files
 * directory. It repacks them into a fresh in-memory store. The delegate installs that store on the
 * client's https scheme, so each call of authenticate rebuilds the store.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.delegate.AuthenticationDelegate;
import org.dmfs.android.authenticator.secrets.ClientCertAuthToken;


/**
 * The session of a client certificate account: HTTPS connections present the certificate of the token's alias.
 */
public final class ClientCertSession extends AuthSession
{
	public ClientCertSession(ClientCertAuthToken authToken, Uri config)
	{
		super(authToken, config);
	}


	/**
	 * The token comes from the factory that the config URI's scheme selects; getKeyStore then
	 * casts it to ClientCertAuthToken.
	 */
	public ClientCertSession(Context context, Account account, Uri config) throws AuthenticatorException, IOException, AuthTokenException
	{
		super(context, account, config);
	}


	/**
	 * Returns a key store that holds only the key and certificate chain of the token's alias, under that alias, with an empty password (the DAV
	 * client's key managers read it without one).
	 */
	public KeyStore getKeyStore(Context context) throws AuthTokenException
	{
		ClientCertAuthToken token = (ClientCertAuthToken) authToken;
		String alias = token.getAlias();
		// The key password applies only to the file store; a null password becomes an empty one.
		char[] keyPassword = token.getKeyPassword() == null ? new char[0] : token.getKeyPassword().toCharArray();
		try
		{
			PrivateKey key;
			Certificate[] chain;
			// No store name means the key lives in the system KeyChain, and the app must already
			// have access to that alias.
			if (token.getStoreName() == null)
			{
				key = KeyChain.getPrivateKey(context, alias);
				chain = KeyChain.getCertificateChain(context, alias);
			}
			else
			{
				KeyStore store = KeyStore.getInstance("PKCS12");
				// The store name is a file name relative to getFilesDir.
				InputStream in = new FileInputStream(new File(context.getFilesDir(), token.getStoreName()));
				try
				{
					store.load(in, token.getStorePassword() == null ? null : token.getStorePassword().toCharArray());
				}
				finally
				{
					in.close();
				}
				key = (PrivateKey) store.getKey(alias, keyPassword);
				chain = store.getCertificateChain(alias);
			}
			// A missing alias in either source gives null here, so it becomes an
			// AuthTokenException instead of a later failure.
			if (key == null || chain == null)
			{
				throw new AuthTokenException("no client certificate " + alias);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// Loading with null creates an empty store; setKeyEntry needs an initialized store.
			keyStore.load(null, null);
			// The empty entry password must match the "" passed to SSLSocketFactory below.
			keyStore.setKeyEntry(alias, key, new char[0], chain);
			return keyStore;
		}
		catch (GeneralSecurityException e)
		{
			throw new AuthTokenException("can't load client certificate " + alias, e);
		}
		catch (IOException e)
		{
			throw new AuthTokenException("can't load client certificate " + alias, e);
		}
		catch (KeyChainException e)
		{
			throw new AuthTokenException("can't load client certificate " + alias, e);
		}
		catch (InterruptedException e)
		{
			throw new AuthTokenException("interrupted while loading client certificate " + alias, e);
		}
	}


	@Override
	public AuthenticationDelegate getHttpAuthenticator(final Context context)
	{
		return new AuthenticationDelegate()
		{
			@Override
			public void authenticate(AbstractHttpClient client)
			{
				ClientCertAuthToken token = (ClientCertAuthToken) authToken;
				try
				{
					// Registering "https" on 443 replaces any https scheme the client already had.
					client.getConnectionManager().getSchemeRegistry()
						.register(new Scheme("https", new SSLSocketFactory(getKeyStore(context), "", null), 443));
				}
				catch (Exception e)
				{
					// authenticate declares no checked exceptions, so a load failure is rethrown
					// unchecked.
					throw new IllegalStateException("can't set up client certificate " + token.getAlias(), e);
				}
			}
		};
	}
}
