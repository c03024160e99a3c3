package app.storage;

import java.util.Hashtable;

import app.log.Log;

/**
 * Base settings store, kept in memory. Subclasses may keep some keys elsewhere.
 */
public class SettingsBase {
    /**
     * Set at class load so the static getters work before setImplementation; replacing it discards
     * this instance and its values.
     */
    private static SettingsBase instance = new SettingsBase();
    protected Hashtable<String, Object> values;

    /**
     * Constructor is protected; the shared instance is set through setImplementation
     */
    protected SettingsBase() {
        // values must exist before registerDefaults runs. The overridable calls below run before
        // any subclass field initialiser or constructor body, so overrides must not rely on
        // subclass fields.
        values = new Hashtable<>();

        // Store default values for configuration
        registerDefaults();

        // Call overridable onLoad method
        onLoad();

        // If installtime is default value, need to update it to currentTimeMillis
        if (values.containsKey("installtime") && values.get("installtime").toString().equals("0")) {
            // Only the in-memory table is checked, so a subclass keeping installtime elsewhere
            // skips this block. A plain SettingsBase starts at 0 on every construction, so
            // onFirstRun runs each time.
            values.put("installtime", new Long(System.currentTimeMillis()));
            // Call onFirstRun overridable method at first run of application
            onFirstRun();
        }
    }

    /**
     * Set instance to any custom Settings class, for instance:
     * <p>
     * SettingsBase.setImplementation(AppSettings.class);
     * <p>
     * Falls back to a plain SettingsBase if the class cannot be instantiated.
     *
     * @param className Class
     */
    public static void setImplementation(Class<? extends SettingsBase> className) {
        try {
            // Needs an accessible no-argument constructor. Any exception, including one thrown by
            // the subclass constructor, falls back to a plain SettingsBase.
            instance = className.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            // fall back onto normal SettingsBase
            instance = new SettingsBase();
        }
    }

    /**
     * Retrieve value of setting
     *
     * @param key String
     * @return Object
     */
    public static Object get(String key) {
        return instance.getValue(key);
    }

    /**
     * Get boolean value of setting
     *
     * @param key String
     * @return boolean
     */
    public static boolean getBoolean(String key) {
        // A missing key yields false; a non-Boolean value counts as true only for "true" in any
        // case.
        boolean value = false;
        if (contains(key)) {
            if (instance.getValue(key) instanceof Boolean) {
                value = (Boolean) instance.getValue(key);
            } else {
                value = Boolean.parseBoolean(instance.getValue(key).toString());
            }
        }
        return value;
    }

    /**
     * Get integer value of setting
     *
     * @param key String
     * @return int
     */
    public static int getInt(String key) {
        // A missing or unparsable value yields 0, as does a Long outside the int range.
        int value = 0;
        if (contains(key)) {
            if (instance.getValue(key) instanceof Integer) {
                value = (Integer) instance.getValue(key);
            } else {
                try {
                    value = Integer.parseInt(instance.getValue(key).toString());
                } catch (NumberFormatException e) {
                    value = 0;
                }
            }
        }
        return value;
    }

    /**
     * Get long value of setting
     *
     * @param key String
     * @return long
     */
    public static long getLong(String key) {
        long value = 0;
        if (contains(key)) {
            if (instance.getValue(key) instanceof Long) {
                value = (Long) instance.getValue(key);
            } else {
                try {
                    value = Long.parseLong(instance.getValue(key).toString());
                } catch (NumberFormatException e) {
                    // keep default 0
                }
            }
        }
        return value;
    }

    /**
     * Get string value of setting
     *
     * @param key String
     * @return String
     */
    public static String getString(String key) {
        // A missing key yields "".
        String value = "";
        if (instance.hasKey(key)) {
            value = instance.getValue(key).toString();
        }
        return value;
    }

    /**
     * Determine if key is stored in Settings collection.
     *
     * @param key String
     * @return boolean
     */
    public static boolean contains(String key) {
        return instance.hasKey(key);
    }

    /**
     * Return the stored value; override for platform-specific storage.
     *
     * @param key String
     * @return Object
     */
    protected Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Override this method to register default values.
     */
    protected void registerDefaults() {
        putDefault("debug_level", new Integer(Log.LEVEL_EXCEPTION));
        putDefault("default_port", new Integer(5843));
        putDefault("timeout", new Integer(10000));
        putDefault("discover_tries", new Integer(3));
        putDefault("client_inactive_time", new Integer(600000));
        putDefault("server_number", new Integer(1184));
        putDefault("server_address", "relay.example");
        putDefault("server_port", new Integer(5843));
        putDefault("server_timeout", new Integer(90000));
        putDefault("connect_tries", new Integer(3));
        putDefault("installtime", new Long(0));
        putDefault("language", "");
        putDefault("show_rooms", new Boolean(true));
        putDefault("scale_screen", new Boolean(true));
    }

    /**
     * Register a default value in Settings, unless the key already exists
     *
     * @param key   String
     * @param value Object
     */
    protected void putDefault(String key, Object value) {
        if (!hasKey(key)) {
            setValue(key, value);
        }
    }

    /**
     * Get value type.
     *
     * @return Int type
     */
    protected int getValueType(String key) {
        // Type codes shared by both setValue implementations: 0 String, 1 Boolean, 2 Integer, 3
        // Long. Unlisted keys such as server_port are 0, so their value is stored as passed,
        // without conversion.
        switch (key) {
            case "show_rooms":
            case "scale_screen":
                return 1; // Boolean
            case "debug_level":
            case "default_port":
            case "timeout":
            case "discover_tries":
            case "client_inactive_time":
                return 2; // Integer
            case "installtime":
                return 3; // Long
        }

        return 0; // String
    }

    /**
     * Override this on load function in SettingsBase for
     * any per-platform functionality.
     */
    protected void onLoad() {
        // default implementation does nothing
    }

    /**
     * Override this setter for any custom setter that may
     * need to be implemented on a per-platform basis.
     *
     * @param key String
     */
    protected boolean setValue(String key, Object value) {
        try {
            // Conversion goes through toString: non-numeric text for types 2 or 3, or a null
            // value, throws, so false is returned and the old value is kept.
            switch (getValueType(key)) {
                case 1:
                    values.put(key, new Boolean(value.toString()));
                    break;
                case 2:
                    values.put(key, new Integer(value.toString()));
                    break;
                case 3:
                    values.put(key, new Long(value.toString()));
                    break;
                default:
                    values.put(key, value);
                    break;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On first run will be triggered, please override for platform specific
     * functionality.
     */
    protected void onFirstRun() {
        // default implementation does nothing
    }

    /**
     * Determine if key is stored; subclasses may override.
     *
     * @param key String
     * @return boolean
     */
    protected boolean hasKey(String key) {
        return values.containsKey(key);
    }

    /**
     * We have to determine whether a key is 'persistent', as on a platform
     * such as Android, there may be some values that are stored in the
     * superclass's values hashtable, while others are stored in the Android
     * Preferences object.
     *
     * @param key String
     * @return boolean
     */
    protected boolean isPersistentKey(String key) {
        // The base class never calls this itself; subclasses use it to route keys. Unlisted keys,
        // including unknown ones, count as persistent.
        switch (key) {
            case "debug_level":
            case "default_port":
            case "timeout":
            case "discover_tries":
            case "client_inactive_time":
            case "server_number":
            case "server_address":
            case "server_port":
            case "server_timeout":
            case "connect_tries":
                return false;
        }
        return true;
    }

}
