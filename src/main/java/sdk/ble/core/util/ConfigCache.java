package sdk.ble.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A key to long store kept in SharedPreferences, so it survives an app restart. QNBleApi keeps
 * the time of the last successful server fetch per app id here.
 */
public class ConfigCache {

    private static final String PREFS_NAME = "qn_sdk_config_cache";

    private static volatile ConfigCache instance;

    private final SharedPreferences preferences;

    private ConfigCache(Context context) {
        // The application context is held, so the singleton never keeps the caller's activity
        // alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static ConfigCache getInstance(Context context) {
        if (instance == null) {
            synchronized (ConfigCache.class) {
                // Checked again under the lock: two threads can both pass the first check, and
                // only the first creates the instance. Later contexts are ignored.
                if (instance == null) {
                    instance = new ConfigCache(context);
                }
            }
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply() writes to disk in the background. getLong sees the new value at once.
        preferences.edit().putLong(key, value).apply();
    }
}
