package com.htc.pitroad.applock.security;

import android.content.Context;
import android.util.Base64;

import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helper whose key lives in a password-protected BKS key store file in the app files folder.
 * The IV and the store password are kept in AppLockPrefs and created on first use.
 */
public class AesCipher {

    private String algorithm = null;
    private String transformation = null;
    private SecretKey secretKey = null;
    private char[] password = null;
    private byte[] iv = null;
    private KeyStore keyStore = null;

    /**
     * AES cipher builder.
     */
    public static class Builder {

        private String algorithm = null;

        private String transformation = null;

        /**
         * Create AES cipher instance.
         *
         * @param context Application context.
         * @return AES cipher instance.
         * @throws IOException
         */
        public AesCipher build(final Context context) throws IOException {
            // Unset builder fields default to AES in CBC mode with PKCS5 padding.
            if (algorithm == null) {
                algorithm = "AES";
            }

            if (transformation == null) {
                transformation = "AES/CBC/PKCS5Padding";
            }

            final AesCipher cipher = new AesCipher(this);
            // The key is loaded or created here, so build can fail with an IOException from the
            // key store file streams.
            cipher.loadKey(context);

            return cipher;
        }
    }

    /**
     * Create AES cipher instance with algorithm builder.
     *
     * @param builder AES cipher algorithm builder.
     */
    public AesCipher(final Builder builder) {
        this.algorithm = builder.algorithm;
        this.transformation = builder.transformation;
    }

    /**
     * Load key store and secret key from application files folder. Create a new one if key store or secret key doesn't exist.
     *
     * @param context Application context.
     * @throws IOException
     */
    private void loadKey(final Context context) throws IOException {

        FileOutputStream fos = null;
        FileInputStream fis = null;

        // load AES IV (Initial Vector) from settings
        String iv = AppLockPrefs.getAesIv(context);
        // The IV is created once and reused for every encrypt and decrypt, so earlier text stays
        // decryptable. It must stay 16 characters, the AES block size.
        if (iv == null) {

            // create a random IV string, the length must be 16
            iv = new RandomStringGenerator(16).generate();

            // save string to settings
            AppLockPrefs.setAesIv(context, iv);
        }

        // The characters are alphanumeric, so 16 characters give the 16 bytes that IvParameterSpec
        // needs for CBC.
        this.iv = iv.getBytes();

        // load password from settings
        String pass = AppLockPrefs.getAesPassword(context);
        if (pass == null) {

            // create a random password string
            pass = new RandomStringGenerator(50).generate();

            // save password
            AppLockPrefs.setAesPassword(context, pass);
        }

        // If the stored password changes, the key store no longer reads. A new key is then
        // generated and text encrypted earlier can no longer be decrypted.
        password = pass.toCharArray();

        // load key store and key from file
        try {

            // A missing file or a failed read leaves secretKey null, which falls through to
            // creating a new key and saving it over the file.
            if (new File(context.getFilesDir(), "AESKeyStore").exists()) {
                fis = context.openFileInput("AESKeyStore");
                secretKey = (SecretKey) readKeyStore(password, fis);
            }

            if (secretKey == null) {
                AppLockLog.logInfo("create new AES key");
                final SecretKey secret = generateKey();

                fos = context.openFileOutput("AESKeyStore", Context.MODE_PRIVATE);
                saveKeyStore(password, fos, secret);

                secretKey = secret;
            } else {
                AppLockLog.logInfo("AES key exists");
            }

        } finally {
            // Streams are closed even when reading or saving fails; errors while closing propagate
            // as IOException.
            if (fos != null) {
                fos.flush();
                fos.close();
            }

            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Encrypt string with AES.
     *
     * @param text Plain text.
     * @return Encrypted string.
     */
    public String encrypt(final String text) {

        if (text == null) {
            AppLockLog.logError("invalid text");
            return null;
        }

        // If the key failed to load, both encrypt and decrypt return null rather than throw.
        if (secretKey == null) {
            AppLockLog.logError("invalid key");
            return null;
        }

        try {
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            final SecretKeySpec keySpec = new SecretKeySpec(secretKey.getEncoded(), algorithm);

            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);

            final byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

            // Base64.DEFAULT wraps longer output with line breaks; decrypt decodes with the same
            // flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Decrypt string with AES.
     *
     * @param text Encrypted text.
     * @return Plain text.
     */
    public String decrypt(final String text) {

        if (text == null) {
            AppLockLog.logError("invalid text");
            return null;
        }

        if (secretKey == null) {
            AppLockLog.logError("invalid key");
            return null;
        }

        String plainText = null;

        try {
            final byte[] encrypted = Base64.decode(text, Base64.DEFAULT);

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            final SecretKeySpec keySpec = new SecretKeySpec(secretKey.getEncoded(), algorithm);

            final Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);

            // Any failure, such as a wrong key or bad padding, is logged and decrypt returns null.
            final byte[] original = cipher.doFinal(encrypted);

            plainText = new String(original, "UTF-8");
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        return plainText;
    }

    /**
     * Save key store to file.
     *
     * @param keyStorePassword Key store password.
     * @param fos              Key store output stream.
     * @param key              Secret key.
     */
    private void saveKeyStore(final char[] keyStorePassword, final FileOutputStream fos, final SecretKey key) {

        try {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("BKS");
            }

            // Loading with null starts an empty store, so the file holds only this one entry.
            keyStore.load(null, null);

            keyStore.setEntry("pitroad_aes", new KeyStore.SecretKeyEntry(key),
                    new KeyStore.PasswordProtection(keyStorePassword));

            keyStore.store(fos, keyStorePassword);
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }
    }

    /**
     * read key store from file.
     *
     * @param keyStorePassword Key store password.
     * @param fis              Key store input stream.
     */
    private Key readKeyStore(final char[] keyStorePassword, final FileInputStream fis) {
        Key key = null;

        try {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("BKS");
            }

            keyStore.load(fis, keyStorePassword);

            // The entry password is the same as the store password.
            key = keyStore.getKey("pitroad_aes", keyStorePassword);
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        return key;
    }

    /**
     * Generate a new secret key base on AES algorithm.
     *
     * @return Secret key.
     */
    private SecretKey generateKey() {
        SecretKey secret = null;

        try {
            final SecureRandom random = new SecureRandom();

            final KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
            // This is a 256-bit key. On failure the error is logged and null is returned.
            keyGen.init(256, random);

            secret = keyGen.generateKey();
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
        }

        return secret;
    }
}
