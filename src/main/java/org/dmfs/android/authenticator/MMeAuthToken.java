/*
 * Authenticator factory for user-name and password accounts: a UserCredentialsSecret is exchanged
 * through AccountSettingsFactory for account settings, which become a token of the secrets
 * package's MMeAuthToken class wrapped in an MMeSession. If the settings lookup fails with an
 * authentication or settings error, a plain user-credentials token is used instead. On API level 8
 * a bundled CA certificate is first added to the app's trust store. A stored secret in an older
 * encoded form is rebuilt from account user data.
 */
package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.auth.AuthenticationException;
import org.dmfs.android.authenticator.codec.PasswordCodecHelper;
import org.dmfs.android.authenticator.mme.AccountSettings;
import org.dmfs.android.authenticator.mme.AccountSettingsException;
import org.dmfs.android.authenticator.mme.AccountSettingsFactory;
import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsAuthToken;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dav.TrustStore;

/**
 * This class shares its simple name with the token class it creates, so that class is written
 * fully qualified below.
 */
public class MMeAuthToken extends AuthenticatorFactory
{
	/**
	 * The display name for this kind of account.
	 */
	private final String displayName;


	public MMeAuthToken(Context context, Uri config)
	{
		super(config);
		displayName = context.getString(org.dmfs.carddav.lib.StringResources.account_display_name);
	}


	@Override
	public final String getDisplayName(Context context)
	{
		return displayName;
	}


	@Override
	public final AuthSession sessionFromSecret(Context context, StoredSecret secret)
			throws IOException, AuthTokenException
	{
		return new MMeSession(createAuthToken(context, secret), config);
	}


	@Override
	public final AuthSession sessionFromToken(AuthToken authToken)
	{
		return new MMeSession(authToken, config);
	}


	@Override
	protected final AuthToken tokenFromAccount(Context context, Account account) throws IOException, AuthTokenException
	{
		// Goes through createSecret, which saves the parsed secret back before the token is
		// created.
		return createAuthToken(context, createSecret(context, account));
	}


	@Override
	public final AuthSession sessionFromAccount(Context context, Account account) throws AuthenticatorException, IOException, AuthTokenException
	{
		return new MMeSession(context, account, config);
	}


	@Override
	public final StoredSecret secretFromAccount(Context context, Account account)
	{
		return createSecret(context, account);
	}


	/**
	 * The secret must be a UserCredentialsSecret; any other type throws IllegalArgumentException
	 * before any work is done.
	 */
	private static AuthToken createAuthToken(Context context, StoredSecret secret) throws IOException, AuthTokenException
	{
		if (!(secret instanceof UserCredentialsSecret))
		{
			throw new IllegalArgumentException("invalid secret type " + secret.getType());
		}
		String username = ((UserCredentialsSecret) secret).getUsername();
		String password = ((UserCredentialsSecret) secret).getPassword();

		AuthToken authToken;
		try
		{
			// On every API level other than 8 the key store stays null when passed to
			// AccountSettingsFactory.
			KeyStore keyStore = null;

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO)
			{
				// on API level 8 add the Apple CA certificate to the trust store
				TrustStore tmpTrustStore = new TrustStore(context);
				keyStore = tmpTrustStore.keyStore;
				addCertificate(keyStore);
				// Saving keeps the added certificate in the stored trust store.
				tmpTrustStore.save();
			}

			AccountSettings accountSettings = AccountSettingsFactory.create(username, password, keyStore);
			authToken = new org.dmfs.android.authenticator.secrets.MMeAuthToken(context, accountSettings, username, password);
		}
		catch (AuthenticationException e)
		{
			// Authentication and settings errors do not fail the call: they give a plain token
			// with the same user name and password. Key store, algorithm and certificate errors
			// become AuthTokenException instead.
			authToken = new UserCredentialsAuthToken(context, username, password, null);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AuthTokenException("unable to get auth token", e);
		}
		catch (KeyStoreException e)
		{
			throw new AuthTokenException("unable to get auth token", e);
		}
		catch (AccountSettingsException e)
		{
			authToken = new UserCredentialsAuthToken(context, username, password, null);
		}
		catch (CertificateException e)
		{
			throw new AuthTokenException("unable to set up trust store", e);
		}
		return authToken;
	}


	private static UserCredentialsSecret createSecret(Context context, Account account)
	{
		String secret = readSecret(context, account);
		try
		{
			// The constructor throws IllegalArgumentException when the stored string is not in the
			// expected format; the catch treats that as the older encoded form.
			UserCredentialsSecret userSecret = new UserCredentialsSecret(secret);
			userSecret.save(context);
			return userSecret;
		}
		catch (IllegalArgumentException e)
		{
			AccountManager accountManager = AccountManager.get(context);
			// User name from the "USER" user data, password decoded from the raw secret string;
			// unlike the parsed form, this rebuilt secret is not saved here.
			String userName = accountManager.getUserData(account, "USER");
			String password = PasswordCodecHelper.INSTANCE.decode(context, secret);
			return new UserCredentialsSecret(context, userName, password, null);
		}
	}


	/**
	 * Parses the PEM text into X.509 certificates and stores them under one fixed alias in the
	 * given key store, then returns that same store.
	 */
	private static KeyStore addCertificate(KeyStore keyStore) throws KeyStoreException, CertificateException
	{
		// adds the Apple IST CA 2 - G1 certificate to the given key store
		String ca = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIEQDCCAyigAwIBAgIDAjp0MA0GCSqGSIb3DQEBCwUAMEIxCzAJBgNVBAYTAlVTMRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMRswGQYDVQQDExJHZW9UcnVzdCBHbG9iYWwgQ0EwHhcNMTQwNjE2MTU0MjAyWhcNMjIwNTIwMTU0MjAyWjBiMRwwGgYDVQQDExNBcHBsZSBJU1QgQ0EgMiAtIEcxMSAwHgYDVQQLExdDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTETMBEGA1UEChMKQXBwbGUgSW5jLjELMAkGA1UEBhMCVVMwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDQk6EdR0MgFrILa+vD1bTox5jN896/6E3p4zaAB/xFG2p8RYauVtOkCX9hDWtdflJrfbTIOcT0Zzr3g84Zb4YvfkV+RxxnUsqVBV3iNlGFwNRngDVvFd0+/R3S/Y80UNjsdiq+49Pa5P3I6ygClhGXF2Ec6cRZO0LcMtEJHdqm0UOG/16yvIzPZtsBiwKulEjzOI/96jKoCOyGl1GUJD5JSZZT6HmhQIHpBbuTlVH84/18EUv3ngizFUkVB/nRN6CbSzL2tcTcatH8Cu324MUpoKiLcf4Nkrz+VHAYCm3H7Qz7yS0Gw4yF/MuGXNY2jhKLCX/7GRo41fCUMHoPpozzAgMBAAGjggEdMIIBGTAfBgNVHSMEGDAWgBTAephojYn7qwVkDBF9qn1luMrMTjAdBgNVHQ4EFgQU2HqURHyQcJAWnt0XnAFEA4bWKikwEgYDVR0TAQH/BAgwBgEB/wIBADAOBgNVHQ8BAf8EBAMCAQYwNQYDVR0fBC4wLDAqoCigJoYkaHR0cDovL2cuc3ltY2IuY29tL2NybHMvZ3RnbG9iYWwuY3JsMC4GCCsGAQUFBwEBBCIwIDAeBggrBgEFBQcwAYYSaHR0cDovL2cuc3ltY2QuY29tMEwGA1UdIARFMEMwQQYKYIZIAYb4RQEHNjAzMDEGCCsGAQUFBwIBFiVodHRwOi8vd3d3Lmdlb3RydXN0LmNvbS9yZXNvdXJjZXMvY3BzMA0GCSqGSIb3DQEBCwUAA4IBAQAWR3NvhaJi4ecqdruJlUIml7xKrKxwUzo/MYM9PByrmuKxXRx2GqA8DHJXvtOeUODImdZY1wLqzg0pVHzN9cLGkClVo28UqAtCDTqYbQZ4nvBqox0CCqIopI3CgUY+bWfa3j/+hQ5CKhLetbf7uBunlux3n+zUU5V6/wf08goUwFFSsdaOUAsamVy8C8m97e34XsFW201+I6QRoSzUGwWa5BtS9nw4mQVLunKNQolgBGYq9P1o12v3mUEo1mwkq+YlUy7Igpnioo8jvjCDsSeL+mh/AUnoxphrEC6YXorXykuxx8lYmtA225aV7LaB5PLNbxt5h0wQPInkTfpU3Kqm"
			+ "\n-----END CERTIFICATE-----";

		// The PEM text is plain ASCII, so the default charset maps each character to one byte.
		ByteArrayInputStream certStream = new ByteArrayInputStream(ca.getBytes());
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

		// Each pass reads one certificate until the stream is used up; all passes use the same
		// alias, so with several certificates only the last one stays.
		while (certStream.available() > 0)
		{
			keyStore.setCertificateEntry("http://org.dmfs/cert/AppleISTCA2-G1", certificateFactory.generateCertificate(certStream));
		}

		return keyStore;
	}
}
