package app.storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solbevia.remoteplus.android.RemotePlusApp;

import app.log.Log;

/**
 * Android settings: keys that isPersistentKey reports true live in the default SharedPreferences,
 * the rest in the base in-memory table. These overrides already run inside the base constructor.
 */
public class AppSettings extends SettingsBase {

    /**
     * Get a Settings value
     *
     * @param key String
     * @return Object
     */
    @Override
    protected Object getValue(String key) {
        // If it is a persistent key, go get the setting from the Preferences
        if (isPersistentKey(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RemotePlusApp.getAppContext());
            // getAll() yields the object as setValue stored it (Boolean, Integer, Long or String),
            // or null when the key was never written.
            return sp.getAll().get(key);
        }
        // Otherwise return the in-memory value
        return super.getValue(key);
    }

    /**
     * Register default Android app specific preferences here, after
     * the base defaults.
     */
    @Override
    protected void registerDefaults() {
        // Add super values first
        super.registerDefaults();

        // Then add Android specific defaults; keys that already exist are kept
        putDefault("debug_level", Log.LEVEL_DETAIL);
        // This key and the http_* keys below are memory-only (see isPersistentKey), so they are
        // registered again at every start and changes do not survive a restart.
        putDefault("vibrate_feedback_duration", 50);

        putDefault("http_connection_timeout", 10000);
        putDefault("http_so_timeout", 10000);
        putDefault("http_version_file", "http://updates.example/mobileapp/version.xml");
        putDefault("http_update_url", "http://updates.example/mobileapp/");
    }

    /**
     * Override default method to override values that are
     * typed differently in this implementation.
     *
     * @param key String
     * @return int type
     */
    @Override
    protected int getValueType(String key) {
        // vibrate_feedback_duration is stored as Integer; front_style stays a String whatever the
        // base mapping says.
        switch (key) {
            case "vibrate_feedback_duration":
                return 2;
            case "front_style":
                return 0; // String
        }

        return super.getValueType(key);
    }

    /**
     * @param key String
     */
    @Override
    protected boolean setValue(String key, Object value) {
        // If persistent
        if (isPersistentKey(key)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RemotePlusApp.getAppContext());
            SharedPreferences.Editor edit = sp.edit();

            try {
                // Switch through value types
                switch (getValueType(key)) {
                    case 1:
                        // Boolean.valueOf gives true only for "true" in any case; any other text
                        // stores false rather than failing.
                        edit.putBoolean(key, Boolean.valueOf(value.toString()));
                        break;
                    case 2:
                        // Non-numeric text throws NumberFormatException and a null value throws
                        // NullPointerException; both are caught below, so the preferences are left
                        // unchanged.
                        edit.putInt(key, Integer.valueOf(value.toString()));
                        break;
                    case 3:
                        edit.putLong(key, Long.valueOf(value.toString()));
                        break;
                    default:
                        edit.putString(key, value.toString());
                        break;
                }

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following getValue already sees the value.
                edit.apply();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Otherwise, or on failure, store the value in memory
        return super.setValue(key, value);
    }

    /**
     * @param key String
     */
    @Override
    protected boolean hasKey(String key) {
        // If it's a persistent key, check if it's in the SharedPreferences
        if (isPersistentKey(key)) {
            // Only the preferences file counts, so putDefault writes a default once and later
            // changes survive restarts.
            return PreferenceManager.getDefaultSharedPreferences(RemotePlusApp.getAppContext()).contains(key);
        }

        return super.hasKey(key);
    }

    /**
     * @param key String
     */
    @Override
    protected boolean isPersistentKey(String key) {
        // These keys stay in memory although the base class treats unlisted keys as persistent;
        // all others follow the base rules.
        switch (key) {
            case "vibrate_feedback_duration":
            case "http_connection_timeout":
            case "http_so_timeout":
            case "http_version_file":
            case "http_update_url":
                return false;
        }
        return super.isPersistentKey(key);
    }

}
