package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import remoteplus.android.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsBookmarksPageAndAsksForFrontStyle() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("remoteplus.android", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();

        Button find = activity.findViewById(R.id.findButton);
        assertNotNull(find);
        assertEquals("Find devices", find.getText().toString());
        Spinner bookmarks = activity.findViewById(R.id.bookmarkList);
        assertTrue(bookmarks.isShown());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("askFrontStyle"));
    }
}
