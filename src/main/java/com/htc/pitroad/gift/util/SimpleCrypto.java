package com.htc.pitroad.gift.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC encryption helpers and loading of the secret key from a key store file.
 */
public class SimpleCrypto {

	/**
	 * salt is used as the CBC IV, so it must be 16 bytes, the AES block size, and decrypt must get
	 * the same bytes. Base64 flag 0 is DEFAULT, which inserts line breaks into long output.
	 */
	public static String encrypt(final byte[] salt, final SecretKey key, final String payload) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final IvParameterSpec ivParameterSpec = new IvParameterSpec(salt);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
		final byte[] encrypted = cipher.doFinal(payload.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, 0);
	}

	public static String decrypt(final byte[] salt, final SecretKey key, final String payload) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final IvParameterSpec ivParameterSpec = new IvParameterSpec(salt);
		final SecretKeySpec secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		// payload must be Base64 as produced by encrypt. A wrong key usually surfaces as
		// BadPaddingException.
		final byte[] result = cipher.doFinal(Base64.decode(payload.getBytes("UTF-8"), 0));
		return new String(result);
	}

	/**
	 * loading the keystore file which contains the secret key; a new AES key
	 * is generated and stored when the alias is missing.
	 *
	 * @param context  the context
	 * @param file     the key file for restoring key.
	 * @param alias    the alias mapping to encryption key.
	 * @param password the password of the key store and the key
	 * @return the secret key, or null if it cannot be loaded
	 */
	public static SecretKey loadOrCreateKey(final Context context, final String file, final String alias, final char[] password) {
		Log.d("SimpleCrypto", "loadSecretKey");
		final KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password);
		SecretKey key;

		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			// The key file lives in the app's files directory; a missing file starts an empty
			// store.
			final File keyFile = new File(context.getFilesDir(), file);
			final KeyStore keyStore = KeyStore.getInstance("BKS");
			if( keyFile.exists()){
				fis = new FileInputStream(keyFile);
				keyStore.load(fis, password);
			} else {
				keyStore.load(null);
			}
			// The input stream is closed before the store may be rewritten to the same file below.
			GiftUtils.closeQuietly(fis);
			if (!keyStore.containsAlias(alias)) {
				Log.d("SimpleCrypto", "cannot find the alias:" + alias);

                final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                // A 128-bit AES key, protected by the same password as the store.
                keyGenerator.init(128, new SecureRandom());
                final SecretKey secretKey = keyGenerator.generateKey();
                Log.d("SimpleCrypto", "generated new key");
                keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), passwordProtection);
                
                // The whole store is rewritten, which keeps any other aliases loaded from the
                // file.
                fos = new FileOutputStream(keyFile);
				keyStore.store(fos, password);
				fos.flush();
				key = secretKey;
			} else {
				// An alias holding a non-secret key makes this cast throw ClassCastException, and
				// the method then returns null.
				key = (SecretKey) keyStore.getKey(alias, password);
			}
		} catch (final Exception e) {
			// Any failure, including a wrong password, returns null, and callers must handle it.
			Log.d("SimpleCrypto", "failed to load key", e);
			key = null;
		} finally {
			GiftUtils.closeQuietly(fis);
			GiftUtils.closeQuietly(fos);
		}

		return key;
	}
}
