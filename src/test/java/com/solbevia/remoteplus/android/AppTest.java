package com.solbevia.remoteplus.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import app.discovery.DiscoveryController;
import standin.ModuleStandIn;

/** Runs the app in Robolectric against the module stand-in, started for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ModuleStandIn module;
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void startStandIn() throws Exception {
        module = new ModuleStandIn(0).withDefaultComputers();
        TestSettings.use("server_address", "127.0.0.1", "server_port", module.port(), "timeout", 1500,
                "server_timeout", 3000);
    }

    @After
    public void stopAll() throws Exception {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        idle();
        DiscoveryController.getInstance().reset();
        DiscoveryController.stop();
        module.close();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    protected MainActivity launchApp() {
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds, for at most 20 s. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + "; groups " + app.discovery.DiscoveryController.getInstance().getGroups().stream().map(g -> g + "=" + g.getStatus() + g.getComputers()).toList());
    }

    /** Waits for a shown dialog whose text contains text, and returns it. */
    protected static Dialog waitForDialog(String text) throws InterruptedException {
        waitFor("a dialog saying " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown in the dialog. */
    protected static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
