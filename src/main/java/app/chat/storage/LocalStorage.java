/*
 * Keeps string values in the app's private shared preferences file named milatro, through a single
 * instance created on the first getInstance call.
 */
package app.chat.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's key-value store, kept in the app's shared preferences.
 */
public final class LocalStorage {
    private static LocalStorage instance;
    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        // Holds the application context rather than the caller's, so the long-lived instance keeps
        // no shorter-lived context.
        preferences = context.getApplicationContext().getSharedPreferences("milatro", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls build one instance; contexts passed later are
     * ignored.
     */
    public static synchronized LocalStorage getInstance(Context context) {
        if (instance == null) {
            instance = new LocalStorage(context);
        }
        return instance;
    }

    /** The stored value, or null when the key has none. */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply writes to disk in the background, while a get right after still sees the new
        // value.
        preferences.edit().putString(key, value).apply();
    }

    /** Stores {"token": token, "info": info} under key. */
    public void put(String key, String token, String info) {
        try {
            put(key, new JSONObject().put("token", token).put("info", info).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
