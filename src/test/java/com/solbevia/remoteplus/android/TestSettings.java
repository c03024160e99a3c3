/*
 * Lets a test override chosen settings. use stores key and value pairs in a static map and
 * installs this class, whose registerDefaults lays them over the app's own defaults.
 */
package com.solbevia.remoteplus.android;

import java.util.HashMap;
import java.util.Map;

import app.storage.AppSettings;
import app.storage.SettingsBase;

/** The app's settings with some values set by a test: the stand-ins' addresses, short timeouts. */
public class TestSettings extends AppSettings {
    private static final Map<String, Object> VALUES = new HashMap<String, Object>();

    /** Replaces the app's settings with these keys and values set over the defaults. */
    public static void use(Object... keysAndValues) {
        // Clearing first makes each call replace the previous overrides. An odd argument count
        // throws on the missing value, and a key that is not a String throws ClassCastException.
        VALUES.clear();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            VALUES.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        SettingsBase.setImplementation(TestSettings.class);
    }

    @Override
    protected void registerDefaults() {
        // The overrides are applied after the app's defaults so that they win.
        super.registerDefaults();
        for (Map.Entry<String, Object> entry : VALUES.entrySet()) {
            setValue(entry.getKey(), entry.getValue());
        }
    }
}
