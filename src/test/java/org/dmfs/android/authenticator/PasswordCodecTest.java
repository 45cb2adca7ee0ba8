/*
 * Checks the password codec. encode yields a value with the encrypted-password prefix that hides
 * the text, differs between two calls and decodes back, including non-ASCII characters. decode
 * hands back any value it cannot read as encrypted unchanged.
 */
package org.dmfs.android.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.dmfs.android.authenticator.codec.PasswordCodecHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PasswordCodecTest
{
	@Test
	public void encodedPasswordIsEncryptedAndDecodesAgain()
	{
		Context context = RuntimeEnvironment.getApplication();
		String encoded = PasswordCodecHelper.INSTANCE.encode(context, "s3cret pässword");

		assertTrue(encoded, encoded.startsWith("org.dmfs.ENCRYPTED_PASSWORD%"));
		assertFalse(encoded.contains("s3cret"));
		// Encoding the same password twice gives different results, so equal stored values cannot
		// reveal equal passwords.
		assertFalse(encoded.equals(PasswordCodecHelper.INSTANCE.encode(context, "s3cret pässword")));
		assertEquals("s3cret pässword", PasswordCodecHelper.INSTANCE.decode(context, encoded));
	}


	@Test
	public void valueInAnotherFormatPassesThrough()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("plain%password", PasswordCodecHelper.INSTANCE.decode(context, "plain%password"));
		// Even with the encrypted prefix, a body that cannot be read is returned as it is instead
		// of throwing.
		assertEquals("org.dmfs.ENCRYPTED_PASSWORD%not%base64!%", PasswordCodecHelper.INSTANCE.decode(context, "org.dmfs.ENCRYPTED_PASSWORD%not%base64!%"));
	}
}
