/*
 * Drives the bookmark editor through the UI and checks what the registry reloads from the database
 * afterwards. The helpers open the editor from a main-screen menu item, type fields by resource
 * name and press save. Each save then either dismisses the expected validation alert or expects
 * the editor to finish. reloaded() empties the shared ServerRegistry before loading, so assertions
 * see only what was persisted. The tests cover adding, editing and deleting with every validation
 * message, upgrading a database of each older schema version, and the connect page keeping its
 * typed fields across a restart.
 */
package com.solbevia.remoteplus.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import remoteplus.android.R;

public class BookmarksTest extends AppTest {

    /**
     * Robolectric records the started intent instead of starting the activity, so the editor is
     * built from the intent that the menu click left behind.
     */
    private BookmarkEditActivity editor(MainActivity app, int menuItem) {
        shadowOf(app).clickMenuItem(menuItem);
        return launch(BookmarkEditActivity.class, nextStarted(app, BookmarkEditActivity.class));
    }

    /**
     * The cast is unchecked, so the id must name an EditText.
     */
    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** Types the fields, presses save and expects the message, or a finished editor when it is null. */
    private static void save(BookmarkEditActivity editor, String message, String... idsAndTexts) throws Exception {
        // Arguments come as id-name and text pairs, so the count must be even. Fields left unnamed
        // keep what earlier calls typed, which lets each attempt change one field at a time.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            // Ids are looked up by name in the remoteplus.android package. getIdentifier returns 0
            // for an unknown name, and findViewById then finds no view.
            type(editor.getWindow().getDecorView(), editor.getResources().getIdentifier(idsAndTexts[i], "id", "remoteplus.android"), idsAndTexts[i + 1]);
        }
        editor.findViewById(R.id.saveButton).performClick();
        // A null message means every check passed and the editor closed itself.
        if (message == null) {
            assertTrue(editor.isFinishing());
        } else {
            ((AlertDialog) waitForDialog(message)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Dismissing with the neutral button clears the alert for the next attempt, and the
            // editor stays open so later calls reuse it.
            assertFalse(editor.isFinishing());
        }
    }

    private static List<ServerEntry> reloaded() {
        // Clearing first makes the returned list come only from storage, not from entries added or
        // edited in memory during the test.
        ServerRegistry.getInstance().clear();
        ServerRegistry.getInstance().load();
        return ServerRegistry.getInstance().getServers();
    }

    @Test
    public void addEditAndDeleteBookmarksWithEveryCheck() throws Exception {
        MainActivity app = launchApp();
        // findItem returns null for an item the menu never added.
        assertNull("no edit without bookmarks", shadowOf(app).getOptionsMenu().findItem(2));

        // Trace: an empty name fails first. Then "Home" with a bad address fails. Then a good
        // address with port 65536, one past the top, fails. Finally port 5843 saves and finishes
        // the editor.
        BookmarkEditActivity direct = editor(app, 1);
        save(direct, "Please enter a name.", "nameField", "");
        save(direct, "Please enter a valid address.", "nameField", "Home", "addressField", "no such host!");
        save(direct, "Please enter a port from 1 to 65535.", "addressField", "module.local", "portField", "65536");
        save(direct, null, "portField", "5843");

        // A second editor with the server type chosen reuses "Home" to hit the duplicate-name
        // check before filling the server fields one by one.
        BookmarkEditActivity server = editor(app, 1);
        ((RadioButton) server.findViewById(R.id.serverRButton)).setChecked(true);
        save(server, "A bookmark with this name already exists.", "nameField", "Home");
        save(server, "Please enter a username.", "nameField", "Office", "usernameField", "");
        save(server, "Please enter a password.", "usernameField", "anna", "passwordField", "");
        save(server, "Please enter a serial number.", "passwordField", "secret", "serialNumberField", "");
        save(server, null, "serialNumberField", "SN1");

        // The bookmark menu items are checked only after a pause/resume cycle and idle, once both
        // saved bookmarks exist.
        controllerOf(app).pause().resume();
        idle();
        assertNotNull("edit and delete once bookmarks exist", shadowOf(app).getOptionsMenu().findItem(3));
        // Giving the first bookmark a saved password lets the clear-password box below have
        // something to remove.
        ServerEntry home = ServerRegistry.getInstance().getServers().get(0);
        home.setSavedPassword("1234");
        ServerRegistry.getInstance().update(home);

        ((Spinner) app.findViewById(R.id.bookmarkList)).setSelection(0);
        BookmarkEditActivity edit = editor(app, 2);
        // When editing an existing bookmark, the connection type cannot be changed, so its group
        // is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.connectTypeGroup).getVisibility());
        ((CheckBox) edit.findViewById(R.id.clearPasswordCBox)).setChecked(true);
        // This renames the entry, changes its port and ticks the box, all in one save.
        save(edit, null, "nameField", "House", "portField", "5844");

        // Two entries remain: the edited direct one first and the server one second.
        List<ServerEntry> stored = reloaded();
        assertEquals(2, stored.size());
        DirectServer house = (DirectServer) stored.get(0);
        assertEquals("House", house.getName());
        assertEquals(5844, house.getPort());
        assertFalse("the saved PIN was cleared", house.hasSavedPassword());
        assertEquals("SN1", ((ProxyServer) stored.get(1)).getSerialNumber());

        // Resuming again makes the spinner show the renamed entry before item 3 asks to delete the
        // selected bookmark.
        controllerOf(app).pause().resume();
        ((Spinner) app.findViewById(R.id.bookmarkList)).setSelection(0);
        shadowOf(app).clickMenuItem(3);
        AlertDialog confirm = (AlertDialog) waitForDialog("Delete bookmark \"House\"?");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the positive button, only the server bookmark is left in storage.
        assertEquals(1, reloaded().size());
        assertEquals("Office", ServerRegistry.getInstance().getServers().get(0).getName());
    }

    @Test
    public void databasesOfEveryOlderVersionUpgrade() {
        Context context = RuntimeEnvironment.getApplication();
        // There is one schema per version, indexed by version - 1. Versions 3 and 4 share the same
        // bookmarks table.
        String[] schemas = { "CREATE TABLE bookmarks (name TEXT PRIMARY KEY, ip TEXT, port INTEGER)",
                "CREATE TABLE bookmarks (name TEXT PRIMARY KEY, ip TEXT, port INTEGER, password TEXT)",
                "CREATE TABLE bookmarks (name TEXT PRIMARY KEY, password TEXT, type TEXT, val1 TEXT, val2 TEXT)",
                "CREATE TABLE bookmarks (name TEXT PRIMARY KEY, password TEXT, type TEXT, val1 TEXT, val2 TEXT)" };
        for (int version = 1; version <= 4; version++) {
            // Deleting first gives each version a fresh file; otherwise openOrCreateDatabase would
            // reopen the previous iteration's tables.
            context.deleteDatabase("remotedb");
            SQLiteDatabase old = context.openOrCreateDatabase("remotedb", Context.MODE_PRIVATE, null);
            old.execSQL(schemas[version - 1]);
            if (version <= 2) {
                // Versions 1 and 2 keep address and port in their own columns. Version 2's
                // password column is left null.
                old.execSQL("INSERT INTO bookmarks (name, ip, port) VALUES (?, ?, ?)", new Object[] { "Old", "module.local", 5850 });
            } else {
                // Later schemas store values positionally. Only this first row is expected after
                // the upgrade, as the single DirectServer asserted below; the second row is not
                // among the reloaded entries.
                old.execSQL("INSERT INTO bookmarks VALUES ('Old', '', '0', 'module.local', '5850')");
                old.execSQL("INSERT INTO bookmarks VALUES ('Relay', '', '1', 'anna', 'secret')");
            }
            if (version == 3) {
                // Only version 3 gets an extra settings table, so the upgrade is run both with and
                // without one present.
                old.execSQL("CREATE TABLE settings (key TEXT, value TEXT)");
            }
            // setVersion writes the file's user_version, which SQLiteOpenHelper compares with its
            // own version to choose the upgrade path. Closing releases the file before the
            // registry opens it.
            old.setVersion(version);
            old.close();

            // The upgrade happens when the registry reopens the file while reloading.
            List<ServerEntry> stored = reloaded();
            assertEquals("version " + version, 1, stored.size());
            DirectServer server = (DirectServer) stored.get(0);
            assertEquals("module.local", server.getAddress());
            assertEquals(5850, server.getPort());
            // version 5 keeps the connect page's fields
            new app.storage.BookmarkStore(context).saveField("usernameField", "v" + version);
        }
    }

    @Test
    public void theConnectPageRemembersItsFieldsAndShowsItsChecks() throws Exception {
        MainActivity app = launchApp();
        // The first launch types the three server fields and is then destroyed completely.
        connectPage(app, "anna", "secret", "SN1");
        controllerOf(app).pause().stop().destroy();

        MainActivity again = launchApp();
        // The second launch types only the address and port. The server fields typed before the
        // restart are expected to come back.
        View fields = connectPage(again, "127.0.0.1", "5843");
        assertEquals("anna", ((EditText) fields.findViewById(R.id.usernameField)).getText().toString());
        assertEquals("secret", ((EditText) fields.findViewById(R.id.passwordField)).getText().toString());
        assertEquals("SN1", ((EditText) fields.findViewById(R.id.serialNumberField)).getText().toString());

        // Each row lists the texts to type, with the expected alert last. Two texts fill address
        // and port; three fill the server fields.
        String[][] checks = { { "no such host!", "5843", "Please enter a valid address." },
                { "127.0.0.1", "0", "Please enter a port from 1 to 65535." },
                { "", "secret", "SN1", "Please enter a username." }, { "anna", "", "SN1", "Please enter a password." },
                { "anna", "secret", "", "Please enter a serial number." } };
        for (String[] check : checks) {
            View shown = connectPage(again, java.util.Arrays.copyOf(check, check.length - 1));
            shown.findViewById(R.id.findButton).performClick();
            ((AlertDialog) waitForDialog(check[check.length - 1])).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
    }
}
