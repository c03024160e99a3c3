/*
 * Drives SettingsActivity through Robolectric to check the settings screen end to end. It covers
 * the first-start front-style dialog and the skin colour it selects, and the language, show_rooms
 * and scale_screen preferences as other activities then see them. It also covers the version
 * entry's update check against a local HTTP server whose body and status the test changes between
 * clicks. Each test reaches the fragment through openSettings, then reads results back from
 * SettingsBase or from activities launched afterwards.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.storage.SettingsBase;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ServerRegistry;
import standin.VersionServer;

import remoteplus.android.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTest {

    /**
     * Retargets the given intent at SettingsActivity, keeping its extras, and returns the fragment
     * under R.id.settingsFragment. Callers reopen it after launching other activities rather than
     * reuse an earlier fragment.
     */
    private SettingsFragment openSettings(Intent intent) {
        SettingsActivity settings = launch(SettingsActivity.class, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SettingsActivity.class));
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    /**
     * The cast assumes the screen image's background is a plain ColorDrawable; any other drawable
     * throws ClassCastException here.
     */
    private int skinColour(String machine) throws Exception {
        ScreenActivity screen = openFromBookmarks(machine);
        return ((ColorDrawable) screen.findViewById(R.id.screenImage).getBackground()).getColor();
    }

    @Test
    public void frontStyleIsAskedAtFirstStartAndTheSkinFollowsIt() throws Exception {
        // Style 0 gives 0xFF2F5D50 here, and choosing item 1 below changes it to 0xFF4A5A6A.
        assertEquals("before a choice the skin is style 0", 0xFF2F5D50, skinColour("Orion 3"));

        SettingsFragment settings = openSettings(new Intent().putExtra("askFrontStyle", true));
        GridView styles = ShadowDialog.getLatestDialog().findViewById(R.id.style_choice_gridview);
        assertEquals(2, styles.getCount());
        // When opened with askFrontStyle, pressing back must leave the dialog showing, so the
        // first choice cannot be skipped.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue("the first choice cannot be cancelled", ShadowDialog.getLatestDialog().isShowing());
        // Clicking position 1 must store front_style 1 and finish the activity; idle runs the
        // posted work before these are checked.
        shadowOf(styles).performItemClick(1);
        idle();
        assertEquals(1, SettingsBase.getInt("front_style"));
        assertTrue(settings.getActivity().isFinishing());

        assertEquals(0xFF4A5A6A, skinColour("Orion 3"));
    }

    @Test
    public void languageShowRoomsAndScaleScreen() throws Exception {
        // Adds a bookmark for the local module so that Orion 3 can be opened later in this test.
        ServerRegistry.getInstance().add(new DirectServer("Home", "127.0.0.1", module.port()));
        SettingsFragment settings = openSettings(new Intent());
        ((ListPreference) settings.findPreference("language")).setValue("nl");
        // Setting the value through the preference alone must make the next launch use Dutch; the
        // find button's text is the check.
        idle();
        MainActivity dutch = launchApp();
        assertEquals("Apparaten zoeken", ((Button) dutch.findViewById(R.id.findButton)).getText().toString());
        settings = openSettings(new Intent());
        ((ListPreference) settings.findPreference("language")).setValue("en");
        app = launchApp();
        assertEquals("Find devices", ((Button) app.findViewById(R.id.findButton)).getText().toString());

        // This width is taken while scale_screen is still on, to compare with the unscaled width
        // at the end.
        ScreenActivity scaled = openFromBookmarks("Orion 3");
        int width = ((ScreenImageView) scaled.findViewById(R.id.screenImage)).getScreen().width();
        // Both boxes are cleared through their preferences; only show_rooms is read back directly,
        // and scale_screen is checked through the next screen's width.
        settings = openSettings(new Intent());
        ((CheckBoxPreference) settings.findPreference("show_rooms")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("scale_screen")).setChecked(false);
        assertFalse(SettingsBase.getBoolean("show_rooms"));

        ScreenActivity unscaled = openFromBookmarks("Orion 3");
        assertTrue("a room is not listed", gridButton(app, "Thomas 5") == null);
        // Without scaling the screen is 240 wide, and the width taken earlier with scaling must be
        // larger.
        assertEquals("the screen is drawn at a whole multiple", 240,
                ((ScreenImageView) unscaled.findViewById(R.id.screenImage)).getScreen().width());
        assertTrue(width > 240);
    }

    @Test
    public void theVersionEntryChecksForUpdates() throws Exception {
        VersionServer server = new VersionServer(0);
        // The version file address is set before the fragment opens, so the version entry fetches
        // from this server.
        settings("http_version_file", server.url());
        SettingsFragment settings = openSettings(new Intent());
        Preference version = settings.findPreference("version");
        // Version 1.2.13 corresponds to the maxVersion 10213 used in the entries below, so each
        // entry matches the app.
        assertEquals("Remote+ 1.2.13", version.getTitle().toString());

        String app = "<app packageName=\"remoteplus.android\" minVersion=\"10000\" maxVersion=\"10213\">";
        // Each pair is a body for the server and the dialog text it must produce: no entry gives
        // the latest-version message, and major, minor and micro each give their own message.
        String[][] answers = { { "<versions/>", "You have the latest version." },
                { "<versions>" + app + "<update diff=\"major\"/></app></versions>", "A major update is available." },
                { "<versions>" + app + "<update diff=\"minor\"/></app></versions>", "A minor update is available." },
                { "<versions>" + app + "<update diff=\"micro\"/></app></versions>", "A small update is available." } };
        for (String[] answer : answers) {
            server.body = answer[0];
            version.getOnPreferenceClickListener().onPreferenceClick(version);
            AlertDialog shown = (AlertDialog) waitForDialog(answer[1]);
            // Neutral and then negative are clicked on every dialog, so each answer is dismissed
            // before the next check starts.
            shown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            shown.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        // The minor answer is served again, this time accepted; the positive button must start an
        // ACTION_VIEW intent for the update page.
        server.body = answers[2][0];
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        ((AlertDialog) waitForDialog(answers[2][1])).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://updates.example/mobileapp/?id=0", browser.getDataString());

        // A 404 status must give the failure message, and so must a closed server.
        // ShadowDialog.reset drops the dialogs recorded so far, so the earlier failure dialog does
        // not count for the last check.
        server.status = 404;
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        ((AlertDialog) waitForDialog("Could not check for updates.")).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        server.close();
        idle();
        ShadowDialog.reset();
        version.getOnPreferenceClickListener().onPreferenceClick(version);
        waitForDialog("Could not check for updates.");
    }
}
