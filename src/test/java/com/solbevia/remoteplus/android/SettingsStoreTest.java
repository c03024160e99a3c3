/*
 * Checks two pieces of storage logic. First, values set through TestSettings are read back with
 * type conversion, and only some keys keep their values after switching back to plain AppSettings.
 * Second, VersionXmlHandler picks an update level from the first app entry whose package and
 * version range match. The level helper feeds the handler SAX start and end events directly, so no
 * XML text is parsed.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.storage.AppSettings;
import app.storage.SettingsBase;

import com.solbevia.remoteplus.android.update.VersionXmlHandler;

import org.xml.sax.helpers.AttributesImpl;

/** The app's settings store and the version file's matching rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void persistentKeysSurviveARestartAndValuesKeepTheirTypes() {
        // Values are given in mixed types on purpose: show_rooms is the string "no", and
        // client_inactive_time is text that is not a number, so the getters must convert or fall
        // back.
        TestSettings.use("front_style", 1, "timeout", 2000, "show_rooms", "no", "server_port", 7000, "client_inactive_time", "soon");
        assertEquals(1, SettingsBase.getInt("front_style"));
        assertFalse("only \"true\" is true", SettingsBase.getBoolean("show_rooms"));
        // 600000 is the value the test expects when "soon" cannot be read as an integer.
        assertEquals("an unparsable integer keeps the default", 600000, SettingsBase.getInt("client_inactive_time"));

        // After switching to AppSettings, only the keys expected to persist keep the values set
        // above; timeout and server_port read as their defaults of 10000 and 5843.
        SettingsBase.setImplementation(AppSettings.class);
        assertEquals("front_style is kept in the preferences", 1, SettingsBase.getInt("front_style"));
        assertFalse(SettingsBase.getBoolean("show_rooms"));
        assertEquals("timeout is memory-only", 10000, SettingsBase.getInt("timeout"));
        assertEquals("server_port is memory-only", 5843, SettingsBase.getInt("server_port"));
        assertEquals("", SettingsBase.getString("language"));
    }

    /**
     * Each argument has the form "package min max diff", split on single spaces, so fewer than
     * four parts throws. For each entry it fires the events a parser would give for one app
     * holding one update, then returns the level the handler settled on.
     */
    private static int level(String... apps) {
        VersionXmlHandler handler = new VersionXmlHandler();
        handler.startElement("", "versions", "versions", new AttributesImpl());
        for (String app : apps) {
            String[] parts = app.split(" ");
            AttributesImpl attributes = new AttributesImpl();
            attributes.addAttribute("", "packageName", "packageName", "CDATA", parts[0]);
            attributes.addAttribute("", "minVersion", "minVersion", "CDATA", parts[1]);
            attributes.addAttribute("", "maxVersion", "maxVersion", "CDATA", parts[2]);
            handler.startElement("", "app", "app", attributes);
            AttributesImpl update = new AttributesImpl();
            update.addAttribute("", "diff", "diff", "CDATA", parts[3]);
            handler.startElement("", "update", "update", update);
            handler.endElement("", "update", "update");
            handler.endElement("", "app", "app");
        }
        return handler.getUpdateLevel();
    }

    @Test
    public void versionEntriesMatchOnPackageAndVersionRange() {
        assertEquals(2, level("remoteplus.android 10213 10213 minor"));
        assertEquals("another package", 0, level("other.app 0 99999 major"));
        assertEquals("below the range", 0, level("remoteplus.android 10214 99999 major"));
        assertEquals("a missing maximum counts as 0", 0, level("remoteplus.android 0 x major"));
        assertEquals("a skipped entry does not hide the next", 3, level("other.app 0 99999 major", "remoteplus.android 1 10213 micro"));
        assertEquals("the first match wins", 1, level("remoteplus.android 1 10213 major", "remoteplus.android 1 10213 micro"));
    }
}
