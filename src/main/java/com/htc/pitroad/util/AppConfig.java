/*
 * Holds two static boolean switches, both false unless code assigns them.
 */
package com.htc.pitroad.util;

public class AppConfig {
    public static boolean enabled = false;
    public static boolean logEnabled = false;
}
