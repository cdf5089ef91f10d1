/*
 * Reads an Android system property through reflection on android.os.SystemProperties.get(String).
 * It returns null when any lookup or call fails.
 */
package com.htc.pitroad.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertyUtil {
    public static String getSystemProperty(String propKey) {
        String propVal = null;
        try {
            Class propClazz = Class.forName("android.os.SystemProperties");
            Method propGet = propClazz.getMethod("get", String.class);
            String keyIn = new String(propKey);
            // get is static, so the receiver passed to invoke is ignored. A null key fails in the
            // String copy and is caught by the final catch, which gives null.
            propVal = (String) propGet.invoke(propClazz, keyIn);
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

        return propVal;
    }
}
