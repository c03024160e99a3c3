/*
 * Has no assertions apart from its wait; its output is the three PNG files under target. The
 * target folder must already exist, or FileOutputStream throws.
 */
package com.solbevia.remoteplus.android;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import remoteplus.android.R;

/**
 * Starts the app as its launcher does, in Robolectric, with a bookmark to the module stand-in
 * (stubs/standin) on this machine: writes target/start.png, finds the stand-in's devices and writes
 * target/devices.png, then opens Orion 3, presses its OK key and writes target/screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ServerRegistry.getInstance().add(new DirectServer("Stand-in module", "127.0.0.1", module.port()));
        app = launchApp();
        picture(app, "start.png");

        ScreenActivity screen = openFromBookmarks("Orion 3");
        picture(app, "devices.png");
        // Sends key code 21, then waits until the module reports 21 for computer 3 and
        // shows(screen, 3) holds. The sleep and idle give the redraw time to finish before the
        // picture is taken.
        screen.sendKey(21);
        waitFor("the key on the screen", () -> module.lastKey(3) == 21 && shows(screen, 3));
        Thread.sleep(300);
        idle();
        picture(screen, "screen.png");
    }

    /** Draws the activity's window into target/name. */
    static void picture(Activity activity, String name) throws Exception {
        Bitmap bitmap = drawn(activity.getWindow().getDecorView());
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
