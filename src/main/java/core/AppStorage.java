/*
 * Wraps the private SharedPreferences file app_storage. getInstance builds a fresh wrapper from
 * the application singleton on each call. Preferences reads any key as the default's type and
 * writes Boolean, Long, Integer or text values.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import com.mt.downloader.InsApplication;

/**
 * The app's key-value settings, kept in its SharedPreferences.
 */
public class AppStorage {

    private final Preferences mPreferences;

    private AppStorage(Context context) {
        mPreferences = new Preferences(context.getSharedPreferences("app_storage", Context.MODE_PRIVATE));
    }

    /**
     * The framework keeps one SharedPreferences per file, so this only wraps the app's one.
     */
    public static AppStorage getInstance() {
        return new AppStorage(InsApplication.getInsApplication());
    }

    public Preferences getPreferences() {
        return mPreferences;
    }

    public static class Preferences {

        private final SharedPreferences mSharedPreferences;

        Preferences(SharedPreferences sharedPreferences) {
            mSharedPreferences = sharedPreferences;
        }

        /**
         * The value's type is that of the default, e.g. get("first_download_time", 0L) is a Long.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defaultValue) {
            // Generics are erased, so the cast is not checked here. A stored Integer read with
            // default 0L fails with ClassCastException at the point where the caller uses it as a
            // Long.
            Object value = mSharedPreferences.getAll().get(key);
            return value == null ? defaultValue : (T) value;
        }

        public void put(String key, Object value) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else {
                // Any other type, null included, is stored as text, so put(key, null) stores
                // "null" and a Float comes back as a String.
                editor.putString(key, String.valueOf(value));
            }
            // apply updates the in-memory values at once and writes to disk in the background, so
            // the next get already sees the change.
            editor.apply();
        }
    }
}
