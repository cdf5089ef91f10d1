// Stand-in for the maker's remote-config client (com.htc.lib1.dm.solo.ConfigManager), which is not
// served. Instead of a config server it reads key values from a properties file on this machine:
// the file named by the Java system property "com.htc.lib1.dm.config", or else
// "dm_config.properties" in the app's files dir, or else, with neither, the config server's data:
// the file named by the Java system property "com.htc.lib1.dm.server" (the start names its
// replacement's, stubs/servers/remote-config.properties). With no file every key has no value.
package com.htc.lib1.dm.solo;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.htc.lib1.dm.exception.DMCacheException;
import com.htc.lib1.dm.exception.DMException;
import com.htc.lib1.dm.exception.DMThreadException;
import com.htc.lib1.dm.exception.DMWrongVersionKeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigManager {

    private static final String TAG = "ConfigManager";

    /**
     * Java system property holding the path of the config file.
     */
    private static final String CONFIG_PATH_PROPERTY = "com.htc.lib1.dm.config";

    /**
     * Config file looked for in the app's files dir when the property is not set.
     */
    private static final String CONFIG_FILE_NAME = "dm_config.properties";

    /**
     * Java system property holding the path of the config server's data, read when neither of
     * the above is there.
     */
    private static final String SERVER_DATA_PROPERTY = "com.htc.lib1.dm.server";

    private static ConfigManager instance = null;

    private final Context context;
    private Properties values = null;

    private ConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the process-wide manager.
     *
     * @throws DMWrongVersionKeyException when the app key is null or empty
     * @throws DMCacheException when the config file exists but can't be read
     */
    public static synchronized ConfigManager getInstance(Context context, String appKey)
            throws DMException {
        if (appKey == null || appKey.isEmpty()) {
            throw new DMWrongVersionKeyException("no app key");
        }
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        File source = instance.getSource();
        if (source.exists() && !source.canRead()) {
            throw new DMCacheException("can't read " + source, null);
        }
        return instance;
    }

    /**
     * Drops the values read so far, so that the next read takes them from the file again.
     */
    public synchronized void init() {
        values = null;
    }

    /**
     * Reads the file, so it must not be called on the main thread.
     *
     * @return the key's value, or defaultValue when the key or the file is absent
     * @throws DMThreadException when called on the main thread
     */
    public String getStringValue(String key, String defaultValue) throws DMThreadException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new DMThreadException("getStringValue called on the main thread");
        }
        return getValues().getProperty(key, defaultValue);
    }

    private synchronized Properties getValues() {
        if (values == null) {
            values = load(getSource());
        }
        return values;
    }

    private File getSource() {
        String path = System.getProperty(CONFIG_PATH_PROPERTY);
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        File own = new File(context.getFilesDir(), CONFIG_FILE_NAME);
        String server = System.getProperty(SERVER_DATA_PROPERTY);
        return own.exists() || server == null ? own : new File(server);
    }

    private static Properties load(File source) {
        Properties properties = new Properties();
        if (!source.isFile()) {
            return properties;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            properties.load(in);
        } catch (IOException e) {
            Log.w(TAG, "can't read " + source, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "can't close " + source, e);
                }
            }
        }
        return properties;
    }
}
