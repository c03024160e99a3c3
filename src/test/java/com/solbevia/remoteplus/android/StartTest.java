/*
 * Checks a first launch: the start page shows its find button and bookmark list, and
 * SettingsActivity is started next to ask for a front style. It also checks that a thread named
 * "discovery monitor" stops when the activity pauses and runs again on resume.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;

import remoteplus.android.R;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsBookmarksPageAndAsksForFrontStyle() throws Exception {
        MainActivity activity = launchApp();

        Button find = activity.findViewById(R.id.findButton);
        assertEquals("Find devices", find.getText().toString());
        Spinner bookmarks = activity.findViewById(R.id.bookmarkList);
        assertTrue(bookmarks.isShown());

        // With no front style chosen yet, launching must queue SettingsActivity with the
        // askFrontStyle extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("askFrontStyle"));

        controllerOf(activity).pause();
        // The stop is waited for because the thread may take time to end; the restart is asserted
        // immediately after resume.
        waitFor("the discovery monitor to stop", () -> !monitorRunning());
        controllerOf(activity).resume();
        assertTrue(monitorRunning());
    }

    /**
     * Finds the monitor only by its thread name among all live threads, so renaming that thread
     * breaks this check.
     */
    private static boolean monitorRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("discovery monitor") && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
