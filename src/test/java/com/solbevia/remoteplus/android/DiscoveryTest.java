/*
 * Runs discovery against the local module, both directly and through the relay, from the bookmarks
 * page and the connect page. It checks the machine grid or spinner, opening a machine's screen,
 * the PIN prompt and saved PIN, and the alert each failing outcome produces. Tests seed the
 * ServerRegistry singleton before launching the app, then press find and poll with waitFor because
 * results arrive asynchronously. The outcomes helper runs seven module outcomes for either page,
 * pairing setUps() and messages by index.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.discovery.DiscoveryController;
import app.ui.widget.ItemInfo;
import app.ui.widget.Machine;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import remoteplus.android.R;

public class DiscoveryTest extends AppTest {

    /** Texts of the machine buttons in the bookmarks page's grid. */
    private static List<String> gridNames(MainActivity app) {
        List<String> names = new ArrayList<String>();
        for (Button button : gridButtons(app)) {
            names.add(button.getText().toString());
        }
        return names;
    }

    private static void selectBookmark(MainActivity app, String name) {
        Spinner bookmarks = app.findViewById(R.id.bookmarkList);
        // Matching uses the item's toString. Every match is selected, so with duplicate names the
        // last one wins, and no match leaves the selection as it was.
        for (int i = 0; i < bookmarks.getCount(); i++) {
            if (bookmarks.getItemAtPosition(i).toString().equals(name)) {
                bookmarks.setSelection(i);
            }
        }
        // idle lets the spinner's selection listener run before find is pressed.
        idle();
    }

    @Test
    public void bookmarksPageFindsDevicesDirectlyAndThroughTheRelayAndOpensOne() throws Exception {
        relayLogin();
        // Bookmarks are added before launch, so the page's spinner lists them.
        ServerRegistry.getInstance().add(new DirectServer("Home", "127.0.0.1", module.port()));
        ServerRegistry.getInstance().add(new ProxyServer("Office", "anna", "secret", "SN1"));
        MainActivity app = launchApp();

        selectBookmark(app, "Home");
        app.findViewById(R.id.findButton).performClick();
        waitFor("the grid", () -> gridNames(app).size() == 5);
        // rooms (type 100) are listed with show_rooms, type 102 never
        assertEquals(List.of("Sirius 1", "Taurus 2", "Orion 3", "Orion 4", "Thomas 5"), gridNames(app));

        selectBookmark(app, "Office");
        app.findViewById(R.id.findButton).performClick();
        waitFor("the grid through the relay", () -> gridNames(app).size() == 5);
        // The grid's first child is a heading that shows the relay group's serial number, and the
        // machine rows follow it.
        assertEquals("SN1", ((android.widget.TextView) ((TableLayout) app.findViewById(R.id.deviceGrid)).getChildAt(0)).getText().toString());

        // Child 1 of the first row is expected to be Taurus 2, the second machine.
        TableRow firstRow = (TableRow) ((TableLayout) app.findViewById(R.id.deviceGrid)).getChildAt(1);
        firstRow.getChildAt(1).performClick();
        Intent screen = nextScreen(app);
        ItemInfo info = (ItemInfo) screen.getSerializableExtra("config");
        // findComputer maps the serialized ItemInfo back to the live Machine held by the
        // DiscoveryController singleton.
        Machine taurus = DiscoveryController.getInstance().findComputer(info);
        assertEquals("Taurus 2", taurus.toString());
        assertEquals("SN1", taurus.getConnection().toString());
        ScreenActivity opened = launch(ScreenActivity.class, screen);
        assertEquals("Taurus 2", opened.getTitle().toString());
    }

    @Test
    public void connectPageFillsTheSpinnerAndConnectsToTheSelectedMachine() throws Exception {
        relayLogin();
        MainActivity app = launchApp();
        // The first pass searches directly by address and the module's port; the second searches
        // through the relay by server fields.
        for (String[] fields : new String[][] { { "127.0.0.1", Integer.toString(module.port()) }, { "anna", "secret", "SN1" } }) {
            View page = connectPage(app, fields);
            page.findViewById(R.id.findButton).performClick();
            Spinner devices = page.findViewById(R.id.deviceList);
            waitFor("the spinner", () -> devices.isEnabled() && devices.getSelectedItem() instanceof Machine);
            // the first entry is the group's heading; the spinner selects the first machine
            assertEquals("Sirius 1", devices.getSelectedItem().toString());
            // Six entries means the group heading plus the five machines shown in the grid.
            assertEquals(6, devices.getCount());

            page.findViewById(R.id.connectButton).performClick();
            Intent screen = nextScreen(app);
            assertEquals(ConnectFragment.class, screen.getSerializableExtra("callingClass"));
            Machine chosen = DiscoveryController.getInstance().findComputer((ItemInfo) screen.getSerializableExtra("config"));
            // The comparison is by identity: the intent's config must lead back to the very
            // Machine object the spinner selected.
            assertTrue(chosen == devices.getSelectedItem());
        }
    }

    /**
     * A null pin presses the negative button, which cancels the prompt; any other pin is typed and
     * confirmed.
     */
    private static void typePin(Dialog dialog, String pin, boolean save) {
        // Every view in the dialog is walked instead of being looked up by id, so the single check
        // box and edit text are found by type.
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked(save);
            } else if (view instanceof EditText) {
                ((EditText) view).setText(pin);
            }
        }
        // drawn as a screen shows it, so the save box's tick animation is under way
        drawn(dialog.getWindow().getDecorView());
        ((AlertDialog) dialog).getButton(pin == null ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static long pinDialogs() {
        // getShownDialogs keeps every dialog shown so far. The count therefore grows with both
        // "Please enter the PIN for" and "Wrong PIN for" prompts, and never drops.
        return ShadowDialog.getShownDialogs().stream().filter(d -> text(d).contains("PIN for")).count();
    }

    @Test
    public void pinIsAskedThenTheTriesLeftThenSavedInTheBookmarkAndReused() throws Exception {
        // The module now requires this PIN before it answers.
        module.pin = "4321";
        ServerRegistry.getInstance().add(new DirectServer("Home", "127.0.0.1", module.port()));
        ServerRegistry.getInstance().add(new DirectServer("Work", "127.0.0.1", module.port()));
        MainActivity app = launchApp();
        selectBookmark(app, "Home");
        // Prompts name the target as address:port.
        String target = "127.0.0.1:" + module.port();

        app.findViewById(R.id.findButton).performClick();
        typePin(waitForDialog("Please enter the PIN for " + target + "."), "1111", false);
        // After one wrong PIN, the prompt reports two tries left; the right PIN is sent with the
        // save box ticked.
        typePin(waitForDialog("Wrong PIN for " + target + ". 2 tries left."), "4321", true);
        waitFor("the grid", () -> gridNames(app).size() == 5);
        // Reloading from storage shows that the ticked box wrote the PIN into the Home bookmark.
        ServerRegistry.getInstance().load();
        assertEquals("4321", ServerRegistry.getInstance().getServers().get(0).getSavedPassword());

        long asked = pinDialogs();
        app.findViewById(R.id.findButton).performClick();
        // The grid already holds five buttons from the first search, so the wait also polls the
        // first group's status to catch the second search finishing.
        waitFor("the grid again", () -> gridNames(app).size() == 5 && DiscoveryController.getInstance().getGroups().get(0).getStatus() == 0);
        // An unchanged count means the second search used the saved PIN without prompting.
        assertEquals("the saved PIN is used without asking", asked, pinDialogs());

        // a bookmark without a PIN asks again, with the save box that the first one ticked
        selectBookmark(app, "Work");
        app.findViewById(R.id.findButton).performClick();
        typePin(waitForDialog("Please enter the PIN for " + target + "."), "4321", false);
        waitFor("the grid of the second bookmark", () -> gridNames(app).size() == 5);

        // cancel on the connect page ends the search as a wrong password
        connectPage(app, "127.0.0.1", Integer.toString(module.port())).findViewById(R.id.findButton).performClick();
        // Cancelling sends no PIN, and the search ends with the wrong-password alert.
        typePin(waitForDialog("Please enter the PIN for " + target + "."), null, false);
        waitForDialog("The password is not correct.");
    }

    /** Each outcome, set up on the stand-in, and the message both pages show for it. */
    private void outcomes(Runnable[] setUps, String[] messages, java.util.function.IntConsumer find) throws Exception {
        for (int i = 0; i < setUps.length; i++) {
            // Resetting to normal first keeps one iteration's failure mode from leaking into the
            // next.
            module.outcome = "normal";
            setUps[i].run();
            find.accept(i);
            waitForDialog(messages[i]);
        }
    }

    /**
     * These messages are index-aligned with setUps() and with each test's bookmark or field rows.
     * The last three come from the chosen bookmark or fields rather than from the module.
     */
    private final String[] messages = { "has reached its maximum number of connections", "has blocked this connection",
            "did not answer in time", "could not be restored", "not known to the server", "The password is not correct.",
            "No module was found at this address." };

    /**
     * A fresh array is built on each call, so both tests run the same setups.
     */
    private Runnable[] setUps() {
        return new Runnable[] { () -> module.outcome = "max", () -> module.outcome = "blocked", () -> module.outcome = "silent",
                () -> module.outcome = "drop", () -> { }, () -> { }, () -> { } };
    }

    @Test
    public void everyOutcomeShowsItsMessageOnTheBookmarksPage() throws Exception {
        relayLogin();
        ServerRegistry registry = ServerRegistry.getInstance();
        registry.add(new DirectServer("Home", "127.0.0.1", module.port()));
        registry.add(new ProxyServer("Stranger", "bert", "secret", "SN1"));
        registry.add(new ProxyServer("Typo", "anna", "sEcret", "SN1"));
        registry.add(new DirectServer("Nobody", "127.0.0.1", closedPort()));
        MainActivity app = launchApp();
        // "Home" serves the four module outcomes. Then come an unknown relay user, a wrong-case
        // password and a closed port, matching messages 5 to 7.
        String[] bookmarks = { "Home", "Home", "Home", "Home", "Stranger", "Typo", "Nobody" };
        outcomes(setUps(), messages, i -> {
            selectBookmark(app, bookmarks[i]);
            app.findViewById(R.id.findButton).performClick();
        });
    }

    @Test
    public void everyOutcomeShowsItsMessageOnTheConnectPage() throws Exception {
        relayLogin();
        MainActivity app = launchApp();
        String port = Integer.toString(module.port());
        // These rows follow the bookmark order of the previous test, typed directly on the connect
        // page.
        String[][] fields = { { "127.0.0.1", port }, { "127.0.0.1", port }, { "127.0.0.1", port }, { "127.0.0.1", port },
                { "bert", "secret", "SN1" }, { "anna", "sEcret", "SN1" }, { "127.0.0.1", Integer.toString(closedPort()) } };
        outcomes(setUps(), messages, i -> connectPage(app, fields[i]).findViewById(R.id.findButton).performClick());
    }
}
