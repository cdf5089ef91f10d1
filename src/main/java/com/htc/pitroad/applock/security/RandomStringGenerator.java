/*
 * Builds random alphanumeric strings of a fixed length, set once per instance. Each generate call
 * fills a reusable buffer with characters drawn from SecureRandom.
 */
package com.htc.pitroad.applock.security;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random string generator.
 */
public class RandomStringGenerator {

    private final Random random = new Random();
    private final SecureRandom secureRandom = new SecureRandom();
    private char[] alphabet;
    private char[] buffer;

    /**
     * Create a generator instance with string length.
     *
     * @param length String length.
     */
    public RandomStringGenerator(final int length) {

        final StringBuilder builder = new StringBuilder();

        // Digits, lowercase and uppercase letters give an alphabet of 62 characters.
        for (char c = '0'; c <= '9'; c++) {
            builder.append(c);
        }

        for (char c = 'a'; c <= 'z'; c++) {
            builder.append(c);
        }

        for (char c = 'A'; c <= 'Z'; c++) {
            builder.append(c);
        }

        alphabet = builder.toString().toCharArray();

        // A length below 1 falls back to 20, so new RandomStringGenerator(0).generate() returns 20
        // characters.
        final int len = (length < 1) ? 20 : length;

        buffer = new char[len];
    }

    /**
     * Generate a random string.
     *
     * @return Random string.
     */
    public String generate() {
        for (int i = 0; i < buffer.length; i++) {
            // Each position draws an index from 0 to 61, so every character has an equal chance.
            // The buffer is overwritten on each call.
            buffer[i] = alphabet[secureRandom.nextInt(alphabet.length)];
        }

        return new String(buffer);
    }
}
