/*
 * Reads two test settings from Android system properties through reflection: a timeout in
 * milliseconds and a test-mode flag. Both fall back to defaults when the property is "0", absent
 * or unreadable.
 */
package com.htc.pitroad.clean.schedule;

import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class to SystemProperty
 */
public class SystemPropertiesUtil {

    public static Long getTestTimeoutMs() {
        Long result = null;
        String time = getSystemProperty("com.htc.pitroad.testTimeoutMS", "0");
        LogUtil.logInfo("SystemPropertiesUtil", "get testTimeoutMS = " + time);
        // A null or "0" value gives 60000 ms. Any other value goes to Long.parseLong, which throws
        // NumberFormatException for non-numeric text.
        if (time != null && !"0".equals(time)) {
            result = Long.parseLong(time);
        } else {
             result = 60000L;
        }
        return result;
    }

    public static boolean isTestMode() {
        boolean isTest = false;
        String s = getSystemProperty("com.htc.pitroad.isTestMode", "0");
        LogUtil.logInfo("SystemPropertiesUtil", "isTestMode = " + s);
        // Only the exact string "1" turns test mode on.
        if (s != null && "1".equals(s)) {
            isTest = true;
        }
        return isTest;
    }

    private static String getSystemProperty(String key,String defaultValue){
        String value = null;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class,String.class);
            // get is static, so the receiver argument to invoke is ignored.
            value = (String) (getMethod.invoke(clazz , new String(key) , new String(defaultValue)));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure is caught and printed, and null is returned. Callers treat null as their
        // default.
        return value;
    }

}
