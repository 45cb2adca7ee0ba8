/*
 * Tests the parcel and string forms of secrets and tokens. parcelled writes a value and reads it
 * back through the base type's CREATOR, so the concrete subclass has to be recovered from the
 * parcel itself. The tests check that OAuth2 values keep their fields, that OAuth2Secret's string
 * constructor refuses other forms including null, and that StoredSecret.fromString picks the
 * matching subclass.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.secrets.AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2AuthToken;
import org.dmfs.android.authenticator.secrets.OAuth2Secret;
import org.dmfs.android.authenticator.secrets.StoredSecret;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SecretsTest
{
	private static <T extends Parcelable> T parcelled(Parcelable value, Parcelable.Creator<T> creator)
	{
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// The parcel must be rewound after writing; otherwise createFromParcel would start reading
		// at the end of the data.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}


	@Test
	public void secretsAndTokensSurviveParcels()
	{
		Context context = RuntimeEnvironment.getApplication();
		StoredSecret secret = parcelled(new OAuth2Secret(context, "rt-1", "service", "calendar"), StoredSecret.CREATOR);
		// The unparcelled secret is given a context through init before its refresh token is read.
		secret.init(context);
		assertEquals("rt-1", ((OAuth2Secret) secret).getRefreshToken());

		AuthToken token = parcelled(new OAuth2AuthToken(context, "at-1", 42L, null), AuthToken.CREATOR);
		assertEquals("at-1", ((OAuth2AuthToken) token).getAccessToken());
		// 42L is an arbitrary expiry time that only has to survive the round trip unchanged.
		assertEquals(42L, ((OAuth2AuthToken) token).getExpiresAt());
	}


	@Test
	public void storedFormOfAnotherTypeIsRefused()
	{
		Context context = RuntimeEnvironment.getApplication();
		String stored = new UserCredentialsSecret(context, "alice", "secret", null).toString();
		// The inputs are another secret type's stored form, a bare string and null, and each one
		// must raise IllegalArgumentException.
		for (String other : new String[] { stored, "secret", null })
		{
			try
			{
				new OAuth2Secret(other);
				fail("parsed " + other);
			}
			catch (IllegalArgumentException e)
			{
				// expected
			}
		}
		// The string that OAuth2Secret refused is accepted by the generic parser, which returns
		// the user-credentials subclass.
		assertTrue(StoredSecret.fromString(stored) instanceof UserCredentialsSecret);
	}
}
