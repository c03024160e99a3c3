/*
 * Opens machine screens, mostly via openFromBookmarks, and checks frames, sent keys, skin taps and
 * d-pad presses. It also covers switching machines by menu, fling and device list, saving the
 * current connection as a bookmark, and the alerts that close a screen: connection limit,
 * inactivity, a lost connection and a machine no longer found. Frames and keys travel
 * asynchronously, so each check polls with waitFor until module.lastKey and shows() agree.
 * Settings are set before the screen opens, because they are expected to apply from the start.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.discovery.DiscoveryController;
import app.ui.widget.Machine;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import standin.ModuleStandIn;

import remoteplus.android.R;

public class ScreenTest extends AppTest {

    @Test
    public void everyDisplayKindShowsTheFullFrameAndThenTheDeltaWithTheKey() throws Exception {
        // Orion 4 asks again for a frame only after 10 s. A shorter silence timeout closes and
        // reconnects its connection meanwhile, racing with that request.
        settings("timeout", 15000);
        // Each name's trailing number matches the number passed to shows and lastKey, as number =
        // i + 1.
        String[] names = { "Sirius 1", "Taurus 2", "Orion 3", "Orion 4" };
        for (int i = 0; i < names.length; i++) {
            int number = i + 1;
            ScreenActivity screen = openFromBookmarks(names[i]);
            assertEquals(names[i], screen.getTitle().toString());
            waitFor("the first frame of " + names[i], () -> shows(screen, number));
            // Each machine gets its own key, for example 41 for Sirius 1 and 44 for Orion 4. This
            // way lastKey(number) proves the key reached the right machine.
            screen.sendKey(40 + number);
            waitFor("the key on " + names[i], () -> module.lastKey(number) == 40 + number && shows(screen, number));
            // Finishing the screen before opening the next keeps only one screen open at a time.
            screen.finish();
        }
    }

    /** Taps the Orion skin (portrait) at x, y in skin pixels, the way a finger does. */
    private static void tapOrion(ScreenActivity screen, int x, int y) {
        ScreenImageView view = screen.findViewById(R.id.screenImage);
        Rect area = view.getScreen();
        // Skin coordinates assume a skin 480 pixels wide. If the drawn area is 960 wide, the scale
        // is 2, and x = 347 lands 694 pixels right of area.left.
        float scale = area.width() / 480f;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent, and its position adds the view's window offset to the drawn
        // area's offset.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + area.left + x * scale,
                at[1] + area.top + y * scale, 0));
    }

    private static void press(ScreenActivity screen, int keyCode) {
        // Only the down event is dispatched; no key-up follows.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void tapsAndTheDpadPressSkinButtons() throws Exception {
        ScreenActivity screen = openFromBookmarks("Orion 3");
        waitFor("the first frame", () -> shows(screen, 3));

        // The tap at 347, 481 is expected to send key 21.
        tapOrion(screen, 347, 481);
        waitFor("the OK key (21) on the screen", () -> module.lastKey(3) == 21 && shows(screen, 3));

        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        Thread.sleep(300);
        // After the 300 ms pause, 21 is still the last key: the first centre press and the right
        // move only change the selection.
        assertEquals("the first centre press only shows the selection", 21, module.lastKey(3));
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        // The second centre press sends the selected key, 18.
        waitFor("the right key (18) on the screen", () -> module.lastKey(3) == 18 && shows(screen, 3));
    }

    @Test
    public void nextPreviousFlingTheDeviceListAndResponseSpeed() throws Exception {
        ScreenActivity screen = openFromBookmarks("Orion 3");
        // Item FIRST + 2 moves to the next machine and FIRST + 1 to the previous one, as the
        // titles show.
        shadowOf(screen).clickMenuItem(Menu.FIRST + 2);
        assertEquals("Orion 4", screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(Menu.FIRST + 1);
        assertEquals("Orion 3", screen.getTitle().toString());

        long now = SystemClock.uptimeMillis();
        // The touch travels 200 pixels left within 40 ms, which is read as a fling to the next
        // machine.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 300, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        assertEquals("a fling to the left goes to the next machine", "Orion 4", screen.getTitle().toString());

        // Item FIRST + 3 opens the device list dialog, and idle lets it appear before the list is
        // read.
        shadowOf(screen).clickMenuItem(Menu.FIRST + 3);
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.deviceList);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals("Taurus 2")) {
                list.setItemChecked(i, true);
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.connectButton).performClick();
        // The title changes as soon as connect is pressed, while the frame arrives later.
        assertEquals("Taurus 2", screen.getTitle().toString());
        waitFor("Taurus's screen", () -> shows(screen, 2));

        // Item FIRST + 5 reports the average time between screen updates.
        shadowOf(screen).clickMenuItem(Menu.FIRST + 5);
        waitForDialog("Average time between screen updates: ");
    }

    @Test
    public void nextEndsWhenEveryMachineIsARoomAndRoomsAreHidden() throws Exception {
        // The module is left with only these two machines, and show_rooms is turned off before the
        // screen opens.
        module.computers.clear();
        module.computers.add(new ModuleStandIn.Computer(7, 2, 100, 1, 1));
        module.computers.add(new ModuleStandIn.Computer(8, 2, 101, 1, 1));
        settings("show_rooms", false);
        ScreenActivity screen = openFromBookmarks("Orion 7");
        shadowOf(screen).clickMenuItem(Menu.FIRST + 2);
        // Next has no other machine to move to, so the title stays Orion 7.
        assertEquals("Orion 7", screen.getTitle().toString());
    }

    @Test
    public void addAsBookmarkFromTheConnectPageStoresTheConnection() throws Exception {
        relayLogin();
        app = launchApp();
        String port = Integer.toString(module.port());
        String[][] fields = { { "127.0.0.1", port }, { "anna", "secret", "SN1" } };
        // These are the expected editor texts, joined by spaces in the same order as the typed
        // fields.
        String[] fieldIds = { "127.0.0.1 " + port, "anna secret SN1" };
        for (int i = 0; i < fields.length; i++) {
            android.view.View page = connectPage(app, fields[i]);
            page.findViewById(R.id.findButton).performClick();
            Spinner devices = page.findViewById(R.id.deviceList);
            waitFor("the spinner", () -> devices.getSelectedItem() instanceof Machine);
            page.findViewById(R.id.connectButton).performClick();
            ScreenActivity screen = launch(ScreenActivity.class, nextScreen(app));

            // Item FIRST + 4 starts the bookmark editor prefilled from the screen's connection.
            // getNextStartedActivity takes that intent off the shadow.
            shadowOf(screen).clickMenuItem(Menu.FIRST + 4);
            Intent edit = shadowOf(screen).getNextStartedActivity();
            BookmarkEditActivity editor = launch(BookmarkEditActivity.class, edit);
            String shown = i == 0
                    ? text(editor, R.id.addressField) + " " + text(editor, R.id.portField)
                    : text(editor, R.id.usernameField) + " " + text(editor, R.id.passwordField) + " " + text(editor, R.id.serialNumberField);
            assertEquals(fieldIds[i], shown);
            ((EditText) editor.findViewById(R.id.nameField)).setText("Saved " + i);
            editor.findViewById(R.id.saveButton).performClick();
            assertTrue(editor.isFinishing());
        }
        ServerRegistry.getInstance().load();
        // Entries reload in save order: the direct connection first and the relay one second.
        ServerEntry direct = ServerRegistry.getInstance().getServers().get(0);
        ServerEntry relay = ServerRegistry.getInstance().getServers().get(1);
        assertEquals(module.port(), ((DirectServer) direct).getPort());
        assertEquals("SN1", ((ProxyServer) relay).getSerialNumber());
    }

    private static String text(BookmarkEditActivity editor, int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    private static void confirm(String message) throws Exception {
        ((android.app.AlertDialog) waitForDialog(message)).getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        // idle lets the dismissal's follow-up, such as finishing the screen, run before the caller
        // asserts.
        idle();
    }

    @Test
    public void maxConnectionsAndInactivityAlertAndClose() throws Exception {
        module.outcome = "max-frames";
        ScreenActivity screen = openFromBookmarks("Orion 3");
        // An index of -1 shows that the alert's text contains no literal "#1#".
        assertEquals(-1, text(waitForDialog("127.0.0.1:" + module.port() + " has reached its maximum number of connections")).indexOf("#1#"));
        confirm("has reached its maximum number of connections");
        assertTrue(screen.isFinishing());

        module.outcome = "normal";
        // With a 1500 ms inactivity limit, the alert comes soon after frames start.
        settings("client_inactive_time", 1500);
        ScreenActivity idle = openFromBookmarks("Orion 3");
        waitFor("frames", () -> shows(idle, 3));
        confirm("not used for a while");
        assertTrue(idle.isFinishing());
    }

    @Test
    public void aLostConnectionReconnectsThenGivesUpAfterConnectTries() throws Exception {
        ScreenActivity screen = openFromBookmarks("Orion 3");
        screen.sendKey(55);
        waitFor("the key", () -> module.lastKey(3) == 55 && shows(screen, 3));
        // Orion 3 is taken as the third machine of the first group, so its connection state can be
        // polled.
        Machine orion = DiscoveryController.getInstance().getGroups().get(0).getComputers().get(2);

        int port = module.port();
        module.close();
        waitFor("the lost connection", () -> !orion.getConnection().isConnected());
        // A new module on the same port lets the screen's reconnect succeed.
        module = new ModuleStandIn(port).withDefaultComputers();
        waitFor("the reconnected screen", () -> orion.isActive() && shows(screen, 3));

        // Closing the module again with no replacement makes the reconnect attempts run out, and
        // the screen shows the alert.
        module.close();
        confirm("could not be restored");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pauseHaltsTheDeviceAndResumeReconnectsIt() throws Exception {
        ScreenActivity screen = openFromBookmarks("Orion 3");
        waitFor("frames", () -> shows(screen, 3));
        Machine orion = DiscoveryController.getInstance().getGroups().get(0).getComputers().get(2);

        controllerOf(screen).pause();
        // Pausing the screen stops its connection right away, without waiting.
        assertTrue(!orion.getConnection().isRunning());
        controllerOf(screen).resume();
        // Resuming must make the machine active again before a key can reach it.
        waitFor("the reconnected device", orion::isActive);
        screen.sendKey(66);
        waitFor("the key after resume", () -> module.lastKey(3) == 66 && shows(screen, 3));
    }

    @Test
    public void aScreenWhoseMachineIsNoLongerFoundCloses() throws Exception {
        ScreenActivity screen = openFromBookmarks("Orion 3");
        // Resetting discovery drops the machine that the screen's intent refers to.
        DiscoveryController.getInstance().reset();
        // A second screen built from the same intent finds no machine during create and finishes
        // itself. destroy then releases it.
        ActivityController<ScreenActivity> again = Robolectric.buildActivity(ScreenActivity.class, screen.getIntent()).create();
        assertTrue(again.get().isFinishing());
        again.destroy();
    }
}
