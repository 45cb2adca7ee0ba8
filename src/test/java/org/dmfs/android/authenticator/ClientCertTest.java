/*
 * Tests that a client-certificate account yields a session whose key store holds only the alias
 * named in the stored account. The helper copies the test key store into the app's files
 * directory, stores an account whose password is a JSON description of that store, and reads the
 * session back through the factory. One test reads the resulting key store as a key manager would,
 * and the other expects an AuthTokenException when the alias is not in the file.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ClientCertTest
{
	private AuthSession session(String alias) throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Files.copy without options throws if the target already exists, so each test calls this
		// helper once.
		Files.copy(getClass().getResourceAsStream("client.p12"), new File(context.getFilesDir(), "client.p12").toPath());
		Account account = new Account("carol@example.com", context.getString(com.dorrinia.connect.sync.R.string.account_type));
		// The alias is spliced into the JSON unescaped, so it must not contain quotes or
		// backslashes.
		AccountManager.get(context).addAccountExplicitly(account, "{\"type\":\"clientcert\",\"alias\":\"" + alias
			+ "\",\"key_password\":\"storepw\",\"store_name\":\"client.p12\",\"store_password\":\"storepw\"}", null);
		// The session is read back from the stored account rather than built directly, so the
		// stored JSON form is exercised too.
		return AuthenticatorFactory.getInstance(context, "clientcert:").sessionFromAccount(context, account);
	}


	@Test
	public void sessionHoldsKeyOfChosenAlias() throws Exception
	{
		KeyStore keyStore = ((ClientCertSession) session("bob")).getKeyStore(RuntimeEnvironment.getApplication());

		assertEquals(Collections.singletonList("bob"), Collections.list(keyStore.aliases()));
		// as the DAV client's key managers read it: without a password
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, null);
		X509KeyManager keyManager = (X509KeyManager) keyManagerFactory.getKeyManagers()[0];
		assertNotNull(keyManager.getPrivateKey("bob"));
		// The first chain element is the key's own certificate, and its string form includes the
		// subject, so CN=bob shows the key pairs with bob's certificate.
		assertTrue(keyManager.getCertificateChain("bob")[0].toString().contains("CN=bob"));
	}


	@Test
	public void missingAliasFails() throws Exception
	{
		try
		{
			((ClientCertSession) session("dave")).getKeyStore(RuntimeEnvironment.getApplication());
			fail("key store without the alias");
		}
		catch (AuthTokenException e)
		{
			// The message names the alias that was asked for.
			assertEquals("no client certificate dave", e.getMessage());
		}
	}
}
