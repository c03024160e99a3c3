/*
 * Static fan-out logger: a message reaches every listener only when its level is positive and no
 * higher than the debug_level setting, so smaller numbers are more important. For example,
 * debug_level 2 passes warnings and errors but not info. A console listener is registered when the
 * class loads.
 */
package app.log;

import app.storage.SettingsBase;

import java.util.ArrayList;

public class Log {

    public static int LEVEL_WARN = 1;
    public static int LEVEL_ERROR = 2;
    public static int LEVEL_EXCEPTION = 3;
    public static int LEVEL_INFO = 4;
    public static int LEVEL_DETAIL = 5;

    private static ArrayList<LogListener> listeners = new ArrayList<LogListener>();

    static {
        addListener(new ConsoleLogListener());
    }

    public static void addListener(LogListener listener) {
        listeners.add(listener);
    }

    public static void log(String str, int level) {
        if (level <= 0) {
            return;
        }
        if (SettingsBase.getInt("debug_level") < level) {
            return;
        }

        for (LogListener listener : listeners) {
            listener.onMessage(str);
        }
    }

    public static void logException(Throwable e) {
        // Exceptions need a debug_level of 3 or higher.
        if (SettingsBase.getInt("debug_level") < LEVEL_EXCEPTION) {
            return;
        }
        for (LogListener listener : listeners) {
            listener.onError(e);
        }
    }
}
