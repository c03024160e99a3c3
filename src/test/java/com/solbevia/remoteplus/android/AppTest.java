/*
 * Base for Robolectric tests of the whole app. Each test gets a fresh ModuleStandIn and settings
 * that point at it, and launches activities through launch so that teardown can destroy them. The
 * helpers pump the main looper, wait for views and dialogs, fill the connect page and compare a
 * screen's Display with what the module draws. The discovery instance is static and outlives a
 * test, so stopAll resets it and stops its monitor before closing the module.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.discovery.DiscoveryController;
import app.ui.widget.Display;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import remoteplus.android.R;
import standin.ModuleStandIn;

/** Runs the app in Robolectric against the module stand-in, started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ModuleStandIn module;
    /**
     * Every controller made by launch, in launch order, for stopAll and controllerOf.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void startStandIn() throws Exception {
        // The module must exist before settings runs, because settings reads its port.
        module = new ModuleStandIn(0).withDefaultComputers();
        settings();
    }

    /** Lets the stand-in take the relay login anna, secret, SN1. */
    protected void relayLogin() {
        module.username = "anna";
        module.password = "secret";
        module.serial = "SN1";
    }

    /** A port on this machine where nothing listens. */
    protected static int closedPort() throws java.io.IOException {
        // Port 0 lets the system pick a free port; closing the socket leaves that port with
        // nothing listening.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Points the relay at the stand-in, shortens the timeouts and sets the extra keys and values. */
    protected void settings(Object... extra) {
        Object[] values = { "server_address", "127.0.0.1", "server_port", module.port(), "timeout", 1500, "server_timeout", 3000 };
        // Extra key and value pairs are appended after the defaults, in order.
        Object[] all = java.util.Arrays.copyOf(values, values.length + extra.length);
        System.arraycopy(extra, 0, all, values.length, extra.length);
        TestSettings.use(all);
    }

    @After
    public void stopAll() throws Exception {
        for (ActivityController<?> controller : started) {
            // Activities the test itself already destroyed are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Lets work posted during teardown run before discovery is reset.
        idle();
        // reset halts running machines and closes connections while the module still listens; stop
        // then ends the monitor, so the next start makes a fresh one.
        DiscoveryController.getInstance().reset();
        DiscoveryController.stop();
        module.close();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        // Null for an activity not started through launch.
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    protected MainActivity launchApp() {
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check so that results posted from search threads are
        // applied; between checks the thread sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, so reaching this line ends the test.
        fail("timed out waiting for " + what);
    }

    /** Waits for a shown dialog whose text contains text, and returns it. */
    protected static Dialog waitForDialog(String text) throws InterruptedException {
        // Only the latest dialog is checked, and it must be showing and contain the text.
        waitFor("a dialog saying " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown in the dialog. */
    protected static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (View view : views(dialog.getWindow().getDecorView())) {
            // Buttons extend TextView, so their labels are included, one text per line.
            if (view instanceof TextView) {
                text.append(((TextView) view).getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Draws the view into a new bitmap, as a screen shows it. */
    protected static Bitmap drawn(View view) {
        // The view must already be laid out with a nonzero size for createBitmap to succeed.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view and every view inside it. */
    protected static List<View> views(View view) {
        // Depth first, with each parent before its children.
        List<View> all = new ArrayList<View>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }

    protected MainActivity app;

    /** Finds the stand-in's devices from a bookmark and opens the screen of the named machine. */
    protected ScreenActivity openFromBookmarks(String name) throws Exception {
        // The first call adds a direct bookmark to the module and launches the app; later calls
        // reuse app and its bookmark.
        if (app == null) {
            ServerRegistry.getInstance().add(new DirectServer("Home", "127.0.0.1", module.port()));
            app = launchApp();
        }
        app.findViewById(R.id.findButton).performClick();
        // A one-element array lets the lambda hand back the button it found.
        Button[] button = new Button[1];
        waitFor("the button of " + name, () -> (button[0] = gridButton(app, name)) != null);
        button[0].performClick();
        // The screen is launched from the intent the main activity started for the button.
        return launch(ScreenActivity.class, nextScreen(app));
    }

    /** The machine buttons of the bookmarks page's grid. */
    protected static List<Button> gridButtons(MainActivity app) {
        List<Button> buttons = new ArrayList<Button>();
        for (View view : views(app.findViewById(R.id.deviceGrid))) {
            if (view instanceof Button) {
                buttons.add((Button) view);
            }
        }
        return buttons;
    }

    protected static Button gridButton(MainActivity app, String name) {
        for (Button button : gridButtons(app)) {
            // Exact text match; null while no button has the name yet, which waitFor relies on.
            if (button.getText().toString().equals(name)) {
                return button;
            }
        }
        return null;
    }

    protected static Display display(ScreenActivity screen) {
        try {
            // Reads the private screenBuffer field; if the field is renamed, this becomes an
            // AssertionError.
            Field field = ScreenActivity.class.getDeclaredField("screenBuffer");
            field.setAccessible(true);
            return (Display) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True when the screen's display holds what the stand-in draws for computer number. */
    protected boolean shows(ScreenActivity screen, int number) {
        Display display = display(screen);
        boolean[][] ink = module.screen(number);
        // A size mismatch fails before any pixel is compared.
        if (display.getHeight() != ink.length || display.getWidth() != ink[0].length) {
            return false;
        }
        for (int y = 0; y < ink.length; y++) {
            for (int x = 0; x < ink[0].length; x++) {
                // A pixel counts as ink only when it is exactly black; any other colour must match
                // a false cell.
                if ((display.getPixels()[y * display.getWidth() + x] == 0xFF000000) != ink[y][x]) {
                    return false;
                }
            }
        }
        return true;
    }


    /** The connect page, shown, with its fields filled for a direct or a relay search. */
    protected static View connectPage(MainActivity app, String... fields) {
        ((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        View page = null;
        // The ConnectFragment is found among the fragments and its view returned; page stays null
        // if the fragment is not attached.
        for (Fragment fragment : app.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConnectFragment) {
                page = fragment.getView();
            }
        }
        // Two values fill the address and port for a direct search; otherwise three values fill
        // the username, password and serial number for the relay.
        if (fields.length == 2) {
            ((RadioButton) page.findViewById(R.id.directRButton)).setChecked(true);
            ((EditText) page.findViewById(R.id.addressField)).setText(fields[0]);
            ((EditText) page.findViewById(R.id.portField)).setText(fields[1]);
        } else {
            ((RadioButton) page.findViewById(R.id.serverRButton)).setChecked(true);
            ((EditText) page.findViewById(R.id.usernameField)).setText(fields[0]);
            ((EditText) page.findViewById(R.id.passwordField)).setText(fields[1]);
            ((EditText) page.findViewById(R.id.serialNumberField)).setText(fields[2]);
        }
        return page;
    }

    protected static Intent nextScreen(Activity from) {
        return nextStarted(from, ScreenActivity.class);
    }

    /** The next activity that from started of the given class, skipping others. */
    protected static Intent nextStarted(Activity from, Class<?> type) {
        Intent next;
        do {
            // getNextStartedActivity consumes each intent, so skipped intents are gone for later
            // calls; null when none of the type remains.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

}
