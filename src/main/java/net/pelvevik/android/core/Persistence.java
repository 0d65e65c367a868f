/*
 * Keeps SDK state in one private SharedPreferences file so it survives app restarts: app key,
 * device ID, auth token, settings timestamp, an alias buffer, a list of alias keys and three
 * once-only position flags. Most values are mirrored in fields that getters fill lazily from
 * storage on first read, while setters update the field and then write through. Writes go through
 * the persist overloads and removals through remove, each ending in apply(). A missing string
 * reads as null, which getters do not cache, so they read storage again on every call until a
 * value exists.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Persistence Persists information to disk allowing it to be resumed when
 * the app is stopped or closed.
 */
class Persistence {

    /**
     * All keys below live in this one preferences file, which every helper opens with
     * MODE_PRIVATE.
     */
    private static final String PREFS_NAME = "PelveVik";
    private static final String APP_KEY = "appKey";
    private static final String DEVICE_ID = "deviceId";
    private static final String AUTH_TOKEN = "authToken";
    private static final String SETTINGS_TIMESTAMP = "settingsTimestamp";
    private static final String ALIASES = "aliases";
    private static final String ALIAS_KEYS = "aliasKeys";

    /**
     * The stored key names differ from the constant names; changing a string here leaves values
     * saved under the old key unread.
     */
    private static final String SENT_POS_GEN_NOTIFICATION = "ipsGenerated";
    private static final String SENT_GPS_POS_GEN_NOTIFICATION = "gpsGenerated";
    private static final String SENT_GPS_IN_ZONE_POS_GEN_NOTIFICATION = "gpsInZoneGenerated";

    /**
     * Cache of values already read or written; null means not loaded yet, so the matching getter
     * goes to storage.
     */
    private String storedAppKey;
    private String storedDeviceId;
    private String storedAuthToken;
    private String storedActiveAPIResponse;
    private Long settingsTimestamp;
    private Long surfaceTimestamp;
    private Long zonesTimestamp;
    private Long beaconsTimestamp;
    private String storedAliasKeys;
    /**
     * Boolean rather than boolean so that null can mark a flag not yet read from storage.
     */
    private Boolean ipsGenerated;
    private Boolean gpsGenerated;
    private Boolean gpsInZoneGenerated;

    // ------------------------------------------------------------------------------
    // App Key
    // ------------------------------------------------------------------------------

    public void persistAppKey(Context applicationContext, String appKey) {
        // The cache is set first, so a following getStoredAppKey returns this value without
        // reading preferences.
        storedAppKey = appKey;
        Log.i("Persistence", "Persisting app key: " + appKey);
        persist(applicationContext, APP_KEY, appKey);
    }

    /**
     * Once a non-null value is loaded it is served from the field on later calls.
     */
    public String getStoredAppKey(Context applicationContext) {
        if (storedAppKey == null) {
            storedAppKey = loadStringFromStorage(applicationContext, APP_KEY);
        }
        return storedAppKey;
    }

    // ------------------------------------------------------------------------------
    // Device ID
    // ------------------------------------------------------------------------------

    public void persistDeviceId(Context applicationContext, String deviceId) {
        storedDeviceId = deviceId;
        persist(applicationContext, DEVICE_ID, deviceId);
    }

    public String getStoredDeviceId(Context applicationContext) {
        if (storedDeviceId == null) {
            storedDeviceId = loadStringFromStorage(applicationContext, DEVICE_ID);
        }
        return storedDeviceId;
    }

    public void removeDeviceId(Context applicationContext) {
        // Clearing the cache makes the next getStoredDeviceId read storage, which after the
        // removal yields null.
        storedDeviceId = null;
        remove(applicationContext, DEVICE_ID);
    }

    // ------------------------------------------------------------------------------
    // Aliases
    // ------------------------------------------------------------------------------

    public void persistAlias(Context applicationContext, String aliasKey, String aliasValue) {
        // Get buffer as reference
        String aliasBufferStr = getStoredAliases(applicationContext);
        // No buffer stored yet, or one removed by clearAliases, is treated as empty.
        if (aliasBufferStr == null) {
            aliasBufferStr = "";
        }

        // Create alias string to persist. Format is "key,value;"
        String aliasStr = aliasKey + "," + aliasValue + ";";

        // Only add alias value if it hasn't already been added
        if (!(";" + aliasBufferStr).contains(";" + aliasStr)) {
            // The duplicate test matches whole "key,value;" entries. An identical pair is never
            // appended twice, but a new value for an existing key is appended as another entry.
            Log.i("Persistence", "Adding new alias to buffer " + aliasStr);
            // The whole buffer is rewritten: stored "a,1;" plus key b and value 2 becomes
            // "a,1;b,2;". Prefixing ";" in the test above keeps a buffer "xa,1;" from matching the
            // new entry "a,1;".
            persist(applicationContext, ALIASES, aliasBufferStr + aliasStr);
        } else {
            Log.i("Persistence", "Alias was already persisted in buffer " + aliasStr);
        }
    }

    /**
     * Not cached: each call reads preferences, so it sees the buffer that persistAlias last wrote.
     */
    public String getStoredAliases(Context applicationContext) {
        return loadStringFromStorage(applicationContext, ALIASES);
    }

    public String getStoredAliasKeys(Context applicationContext) {
        if (storedAliasKeys == null) {
            storedAliasKeys = loadStringFromStorage(applicationContext, ALIAS_KEYS);
        }
        return storedAliasKeys;
    }

    /**
     * Keys form one comma-joined string, e.g. adding "b" to "a" stores "a,b". The duplicate test
     * matches whole keys. The string is persisted even when nothing changed.
     */
    public void addStoredAliasKey(Context applicationContext, String aliasKey) {
        // Loading first keeps keys saved in earlier runs instead of overwriting them with the new
        // key alone.
        if (storedAliasKeys == null) {
            storedAliasKeys = loadStringFromStorage(applicationContext, ALIAS_KEYS);
        }
        if (storedAliasKeys == null || storedAliasKeys.isEmpty()) {
            storedAliasKeys = aliasKey;
        } else if (!("," + storedAliasKeys + ",").contains("," + aliasKey + ",")) {
            storedAliasKeys = storedAliasKeys + "," + aliasKey;
        }

        persist(applicationContext, ALIAS_KEYS, storedAliasKeys);
    }

    /**
     * Return whether position IPS observation is generated.
     *
     * @param ctx
     * @return boolean True - No position generated has been sent before yet, False has already been sent
     */
    public boolean ipsGenerated(Context ctx) {
        // The first call returns true and stores true; every later call, also after a restart
        // while the preference stays, returns false.
        if (ipsGenerated == null) {
            ipsGenerated = loadBooleanFromStorage(ctx, SENT_POS_GEN_NOTIFICATION);
        }

        // Setting the field before persisting means a second call in the same run returns false
        // even before apply() reaches disk.
        if (!ipsGenerated) {
            ipsGenerated = true;
            persist(ctx, SENT_POS_GEN_NOTIFICATION, ipsGenerated);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the flag without setting it, unlike ipsGenerated; false when nothing was stored.
     */
    public boolean getIpsGenerated(Context ctx) {
        if (ipsGenerated == null) {
            ipsGenerated = loadBooleanFromStorage(ctx, SENT_POS_GEN_NOTIFICATION);
        }
        return ipsGenerated;
    }

    /**
     * Return whether position GPS observation is generated.
     *
     * @param ctx
     * @return boolean True - No position generated has been sent before yet, False has already been sent
     */
    public boolean gpsGenerated(Context ctx) {
        // Same once-only pattern as ipsGenerated, on its own key.
        if (gpsGenerated == null) {
            gpsGenerated = loadBooleanFromStorage(ctx, SENT_GPS_POS_GEN_NOTIFICATION);
        }

        if (!gpsGenerated) {
            gpsGenerated = true;
            persist(ctx, SENT_GPS_POS_GEN_NOTIFICATION, gpsGenerated);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read-only counterpart of gpsGenerated.
     */
    public boolean getGpsGenerated(Context ctx) {
        if (gpsGenerated == null) {
            gpsGenerated = loadBooleanFromStorage(ctx, SENT_GPS_POS_GEN_NOTIFICATION);
        }
        return gpsGenerated;
    }

    /**
     * Return whether position GPS in zone observation is generated.
     *
     * @param ctx
     * @return boolean True - No position generated has been sent before yet, False has already been sent
     */
    public boolean gpsInZoneGenerated(Context ctx) {
        // Same once-only pattern as ipsGenerated, on its own key.
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = loadBooleanFromStorage(ctx, SENT_GPS_IN_ZONE_POS_GEN_NOTIFICATION);
        }

        if (!gpsInZoneGenerated) {
            gpsInZoneGenerated = true;
            persist(ctx, SENT_GPS_IN_ZONE_POS_GEN_NOTIFICATION, gpsInZoneGenerated);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read-only counterpart of gpsInZoneGenerated.
     */
    public boolean getGpsInZoneGenerated(Context ctx) {
        if (gpsInZoneGenerated == null) {
            gpsInZoneGenerated = loadBooleanFromStorage(ctx, SENT_GPS_IN_ZONE_POS_GEN_NOTIFICATION);
        }
        return gpsInZoneGenerated;
    }

    /**
     * Only the alias buffer is removed; the keys under ALIAS_KEYS and their cache are kept.
     */
    public void clearAliases(Context applicationContext) {
        remove(applicationContext, ALIASES);
    }

    // ------------------------------------------------------------------------------
    // Auth Token
    // ------------------------------------------------------------------------------

    public void persistAuthToken(Context applicationContext, String authToken) {
        storedAuthToken = authToken;
        Log.i("Persistence", "Persisting auth token");
        persist(applicationContext, AUTH_TOKEN, authToken);
    }

    public String getStoredAuthToken(Context applicationContext) {
        if (storedAuthToken == null) {
            storedAuthToken = loadStringFromStorage(applicationContext, AUTH_TOKEN);
        }
        return storedAuthToken;
    }

    public void removeAuthToken(Context applicationContext) {
        // Clearing the cache makes the next getStoredAuthToken read storage, which after the
        // removal yields null.
        storedAuthToken = null;
        remove(applicationContext, AUTH_TOKEN);
    }

    // ------------------------------------------------------------------------------
    // Settings Timestamp
    // ------------------------------------------------------------------------------

    public void persistSettingsTimestamp(Context applicationContext, long timestamp) {
        // The long is boxed to Long and so goes to the Long overload of persist.
        settingsTimestamp = timestamp;
        persist(applicationContext, SETTINGS_TIMESTAMP, timestamp);
    }

    public Long getSettingsTimestamp(Context applicationContext) {
        // A stored 0 comes back as null, so 0 is never cached and every call reads storage again.
        if (settingsTimestamp == null) {
            settingsTimestamp = loadLongFromStorage(applicationContext, SETTINGS_TIMESTAMP);
        }
        return settingsTimestamp;
    }

    // ------------------------------------------------------------------------------
    // Persist helpers
    // ------------------------------------------------------------------------------

    private void persist(Context applicationContext, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void persist(Context applicationContext, String key, Long value) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // value must be non-null, since it is unboxed for putLong.
        editor.putLong(key, value);
        editor.apply();
    }

    private void persist(Context applicationContext, String key, Boolean value) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // value must be non-null, since it is unboxed for putBoolean.
        editor.putBoolean(key, value);
        editor.apply();
    }

    // ------------------------------------------------------------------------------
    // Load helpers
    // ------------------------------------------------------------------------------

    private String loadStringFromStorage(Context applicationContext, String key) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The null default makes a missing key read as null, which getters treat as not loaded.
        return settings.getString(key, null);
    }

    private Long loadLongFromStorage(Context applicationContext, String key) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 is the default for a missing key, so a stored 0 and no value both return null.
        long value = settings.getLong(key, 0L);
        return (value == 0L ? null : value);
    }

    private boolean loadBooleanFromStorage(Context applicationContext, String key) {
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing flag reads as false, meaning not yet generated.
        return settings.getBoolean(key, false);
    }

    // ------------------------------------------------------------------------------
    // Remove helpers
    // ------------------------------------------------------------------------------

    private void remove(Context applicationContext, String key) {
        // apply() drops the key from the in-memory preferences at once and from disk in the
        // background.
        SharedPreferences settings = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

}
