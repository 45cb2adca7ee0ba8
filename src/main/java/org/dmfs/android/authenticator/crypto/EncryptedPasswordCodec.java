package org.dmfs.android.authenticator.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.dmfs.carddav.lib.StringResources;
import org.dmfs.logging.Logger;

/**
 * Encrypts and decrypts passwords using AES with a device specific key.
 *
 */
public final class EncryptedPasswordCodec extends PasswordCodec
{

    private final static String TAG = EncryptedPasswordCodec.class.getName();

    /**
     * Get the installation hash of the given application
     *
     * @param context
     * @return the installation hash as string
     */
    private static String getInstallationHash(Context context)
    {
        String packageName = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
        String hash = prefs.getString("encoded_hash", null);
        // 33 random bytes encode to exactly 44 Base64 characters with no padding.
        if (hash == null)
        {
            hash = Base64.encodeToString(randomBytes(33), Base64.NO_WRAP);
            // apply() needs API 9; older devices fall back to the blocking commit().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                prefs.edit().putString("encoded_hash", hash).apply();
            }
            else
            {
                prefs.edit().putString("encoded_hash", hash).commit();
            }
        }

        try
        {
            // SHA-1 gives 20 bytes, which encode to 28 characters. If SHA-1 is missing, the stored
            // random value is returned unchanged.
            hash = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest((hash + packageName).getBytes()), Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            // if SHA1 isn't supported we should simply pass through
        }
        return hash;
    }


    /**
     * Derive a AES key from device specific data and a given password.
     * 
     * @param context
     * @param salt
     * @param password
     *            The password, may be <code>null</code>.
     * @param algorithm
     *            See <code>SecretKeyFactory.getInstance()</code>.
     * @param useAndroidId
     *            If <code>true</code> use the Android ID, otherwise use a randomly generated value that is stored in the shared preferences.
     * @return The derived key as a <code>SecretKey</code>
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static SecretKey deriveKey(Context context, byte[] salt, String password, String algorithm, boolean useAndroidId)
            throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        String key = context.getString(StringResources.keySeed);
        String deviceId;
        // The Android ID is read seven times in all, and only the first and last reads are
        // compared.
        if (useAndroidId)
        {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // read the Android ID a few more times to detect an unstable value
            for (int i = 0; i < 5; i++)
            {
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            if (!TextUtils.equals(deviceId, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)))
            {
                // A changing ID is replaced by a fixed string, so the key still comes out the same
                // every time.
                deviceId = "Android ID unstable!";
            }
        }
        else
        {
            deviceId = getInstallationHash(context);
        }
        key += deviceId;
        key += "KEY_SALT_PLACEHOLDER";
        // a null password is appended as "null"
        key += password;

        SecretKey secretKey;

        // Before API 10, the key comes from a seeded generator, and salt and algorithm are
        // ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(key.getBytes("UTF-8"));
            keyGen.init(256, random);
            secretKey = keyGen.generateKey();
        }
        else
        {
            // 1137 iterations and a 256-bit output, so the AES key below is 32 bytes long.
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, 1137, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance(algorithm);
            SecretKey pbe = f.generateSecret(spec);
            byte[] pbekey = pbe.getEncoded();

            secretKey = new SecretKeySpec(pbekey, "AES");
        }

        return secretKey;
    }


    /**
     * Generate an array of random bytes
     * 
     * @param size
     *            The desired array size
     * @return The array of random bytes
     */
    private static byte[] randomBytes(int size)
    {
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }


    @Override
    public String decrypt(Context context, String value)
    {
        if (!TextUtils.isEmpty(value))
        {
            byte[] iv, salt, encrypted;

            try
            {
                // '%' is not in the Base64 alphabet, so the format prefix%iv%salt%ciphertext
                // splits into exactly four parts.
                String[] tokens = value.split("%");
                if (tokens.length != 4 || !"org.dmfs.ENCRYPTED_PASSWORD".equals(tokens[0]))
                {
                    // Values without the expected format, such as plain-text passwords, are passed
                    // through unchanged.
                    return value;
                }

                iv = Base64.decode(tokens[1], Base64.NO_WRAP);
                salt = Base64.decode(tokens[2], Base64.NO_WRAP);
                encrypted = Base64.decode(tokens[3], Base64.NO_WRAP);
            }
            catch (IllegalArgumentException e)
            {
                // Bad Base64 in any field also returns the input as it is.
                return value;
            }

            // Tries each derivation in turn. A padding error means the key was wrong, so the next
            // one is tried.
            for (KeyDerivation keyDerivation = KeyDerivation.DEFAULT; keyDerivation != null;)
            {
                try
                {
                    SecretKey secretKey = deriveKey(context, salt, null, keyDerivation.algorithm(), keyDerivation.usesAndroidId());

                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                    return new String(cipher.doFinal(encrypted), "UTF-8");
                }
                catch (InvalidKeyException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (NoSuchAlgorithmException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (InvalidKeySpecException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (NoSuchPaddingException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (InvalidAlgorithmParameterException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (IllegalBlockSizeException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }
                catch (BadPaddingException e)
                {
                    // the key didn't match, try the next key derivation
                    keyDerivation = keyDerivation.next();
                    if (keyDerivation != null)
                    {
                        Logger.debug(TAG, "trying " + keyDerivation);
                    }
                    else
                    {
                        Logger.error(TAG, "giving up!");
                    }
                    continue;
                }
                catch (UnsupportedEncodingException e)
                {
                    // this shouldn't happen
                    Logger.error(TAG, "error", e);
                }

                // Any error other than a wrong key ends the loop, and the stored string is
                // returned as it is.
                break;
            }
        }
        // An empty or null value, or one that could not be decrypted, is returned unchanged.
        return value;
    }


    @Override
    public String encrypt(Context c, String key, String value)
    {
        // Empty or null values are not encrypted. On any error the plain value is returned as it
        // is.
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                // A fresh salt and IV for every call, so the same password encrypts to a different
                // string each time.
                byte[] salt = randomBytes(8);

                SecretKey secretKey = deriveKey(c, salt, key, "PBKDF2WithHmacSHA1", false);

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                // AES has 16-byte blocks, so the IV is 16 bytes and encodes to 24 characters. The
                // 8-byte salt encodes to 12.
                byte[] iv = randomBytes(cipher.getBlockSize());

                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));

                // A 5-byte password pads to one 16-byte block, so the ciphertext part is 24
                // characters long.
                value = "org.dmfs.ENCRYPTED_PASSWORD" + "%" + Base64.encodeToString(iv, Base64.NO_WRAP) + "%"
                        + Base64.encodeToString(salt, Base64.NO_WRAP) + "%" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            }
            catch (InvalidKeyException e)
            {
                // this really shouldn't happen, as we generated the key
                Logger.error(TAG, "error", e);
            }
            catch (NoSuchAlgorithmException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (InvalidKeySpecException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (NoSuchPaddingException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (InvalidAlgorithmParameterException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (IllegalBlockSizeException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (BadPaddingException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
            catch (UnsupportedEncodingException e)
            {
                // this shouldn't happen
                Logger.error(TAG, "error", e);
            }
        }
        return value;
    }

}
