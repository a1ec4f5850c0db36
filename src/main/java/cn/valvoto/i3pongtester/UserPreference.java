package cn.valvoto.i3pongtester;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, such as PRODUCT-MODE. Every instance reads and writes the same
 * SharedPreferences, so the service sees what the mode screen saved.
 */
public class UserPreference {
    private static final String PREFS_NAME = "UserPreference";
    private SharedPreferences sharedPreferences;

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An unset key gives "", never null.
     */
    public String getStringShared(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
