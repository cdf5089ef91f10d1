/*
 * Produces uppercase hex SHA-256 digests of strings and checks a plain string against such a
 * digest. matches hashes its input through sha256 and compares exact strings, so stored hashes
 * must be in the same uppercase form.
 */
package com.htc.pitroad.applock.security;

import com.htc.pitroad.applock.util.AppLockLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {

    public static String sha256(final String text) {
        String hash = null;

        // A null or empty string returns null instead of a digest.
        if (text == null || text.isEmpty()) {
            AppLockLog.logError("invalid text");
            return hash;
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that charset.
            md.update(text.getBytes());

            final byte[] bytes = md.digest();
            hash = toHex(bytes);
        } catch (NoSuchAlgorithmException e) {

            AppLockLog.logException(e.getMessage(), e);
        }

        return hash;
    }

    public static boolean matches(final String plainText, final String encrypted) {

        boolean matched = false;

        if (encrypted == null) {
            AppLockLog.logDebug("invalid hash code");
            return matched;
        }

        if (plainText == null) {
            AppLockLog.logDebug("invalid text");
            return matched;
        }

        // Because sha256 returns null for an empty string, an empty plainText never matches. The
        // comparison is also case-sensitive, so a lowercase hex hash fails.
        final String text = sha256(plainText);
        matched = encrypted.equals(text);

        return matched;
    }

    private static String toHex(final byte[] bytes) {

        if (bytes == null) {
            AppLockLog.logDebug("invalid bytes");
            return null;
        }

        final StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xFF turns the signed byte into 0 to 255. For example, byte -1 gives
            // "ff", and byte 10 gives "a", which is padded to "0a".
            final String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                builder.append("0");
            }

            builder.append(hex);
        }

        // A 32-byte digest always yields 64 uppercase hex characters.
        return builder.toString().toUpperCase();
    }
}
