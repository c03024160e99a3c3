package com.solbevia.remoteplus.android.server;

import android.content.Context;
import android.database.Cursor;

import app.storage.BookmarkStore;

import com.solbevia.remoteplus.android.RemotePlusApp;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ServerRegistry {

    private static final ServerRegistry INSTANCE = new ServerRegistry();

    private Vector<ServerEntry> servers = new Vector<ServerEntry>();

    private ServerRegistry() {
        // prevent instantiation
    }

    /**
     * @return The unique, globally shared instance of this class.
     */
    public static ServerRegistry getInstance() {
        return (INSTANCE);
    }

    /** Empty the in-memory bookmark list without touching persistent storage. */
    public void clear() {
        servers = new Vector<ServerEntry>();
    }

    /** Add a computer record to the bookmark library. */
    public void add(ServerEntry bookmark) {
        // contains() relies on equals(), which none of the shown server classes override. So this
        // only skips the same object being added twice, not a second entry with an equal name.
        if (servers.contains(bookmark)) {
            return;
        }

        BookmarkStore db = null;
        try {
            db = new BookmarkStore(RemotePlusApp.getAppContext());
            db.insertBookmark(bookmark);
            // The entry joins the in-memory list only after the insert returns, so a failed insert
            // leaves the list unchanged.
            servers.add(bookmark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();

        // Re-sorting after every add keeps getServers() in name order.
        Collections.sort(servers);
    }

    /**
     * @return <code>True</code> if we have already stored a bookmark with this name, across all saved servers
     *          regardless of type and other attributes.
     */
    public boolean containsName(String name) {
        if (name == null) {
            return false;
        }

        // The name match is exact and case-sensitive, and a null name never matches.
        for (ServerEntry bookmark : servers) {
            if (name.equals(bookmark.getName())) {
                return true;
            }
        }
        return false;
    }

    /** @return The list of saved server bookmarks. */
    public List<ServerEntry> getServers() {
        // This returns the live list, not a copy. clear() and load() replace it with a new Vector,
        // so a caller still holding the old reference will not see later changes.
        return servers;
    }

    /**
     * Add the entry to the in-memory bookmark list only, keeping the list sorted. Persistent storage is not changed.
     *
     * @param bookmark The new or modified server entry.
     */
    public void addInMemory(ServerEntry bookmark) {
        if (!servers.contains(bookmark)) {
            servers.add(bookmark);
            Collections.sort(servers);
        }
    }

    /** Remove the given server bookmark entry from the library and also apply that change to persistent storage. */
    public void remove(ServerEntry bookmark) {
        BookmarkStore db = null;
        try {
            db = new BookmarkStore(RemotePlusApp.getAppContext());
            servers.remove(bookmark);
            db.deleteBookmark(bookmark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();
    }

    /** @return <code>True</code> if stored bookmarks exist, or <code>False</code> if none have been stored. */
    public boolean hasSavedServers() {
        BookmarkStore db = null;
        boolean yes;
        try {
            db = new BookmarkStore(RemotePlusApp.getAppContext());
            yes = db.hasBookmarks();
        } catch (Exception e) {
            yes = false;
            e.printStackTrace();
        }
        db.close();
        return (yes);
    }

    /** Read the saved bookmarks from permanent storage into this object's data fields. */
    public void load() {
        Cursor cursor = null;
        BookmarkStore db = null;
        try {
            Context appContext = RemotePlusApp.getAppContext();

            db = new BookmarkStore(appContext);
            // The list is replaced rather than emptied, after the store is open: an upgrade there
            // refills the registry itself, and those entries would otherwise be read twice. If
            // reading fails partway, the new list keeps the rows read so far, and earlier
            // references to the old list are left untouched.
            servers = new Vector<ServerEntry>();
            cursor = db.getBookmarks();
            int columnName = cursor.getColumnIndex("name");
            int columnPassword = cursor.getColumnIndex("password");
            int columnType = cursor.getColumnIndex("type");
            int columnValue1 = cursor.getColumnIndex("val1");
            int columnValue2 = cursor.getColumnIndex("val2");
            int columnValue3 = cursor.getColumnIndex("val3");
            while (cursor.moveToNext()) {
                // A non-numeric type throws, which ends the load with the rows read so far. Type
                // values other than 0 and 1 are skipped.
                int bookmarkType = Integer.parseInt(cursor.getString(columnType));
                switch (bookmarkType) {
                    case 0:
                        servers.add(new DirectServer(
                                cursor.getString(columnName),
                                cursor.getString(columnPassword),
                                cursor.getString(columnValue1),
                                cursor.getString(columnValue2)));
                        break;

                    case 1:
                        servers.add(new ProxyServer(
                                cursor.getString(columnName),
                                cursor.getString(columnPassword),
                                cursor.getString(columnValue1),
                                cursor.getString(columnValue2),
                                cursor.getString(columnValue3)));
                        break;
                }
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        db.close();

        Collections.sort(servers);
    }

    /** Update persistent storage for the given server entry. */
    public void update(ServerEntry bookmark) {
        BookmarkStore db = null;
        try {
            db = new BookmarkStore(RemotePlusApp.getAppContext());
            db.updateBookmark(bookmark);
        } catch (Exception e) {
            e.printStackTrace();
        }
        db.close();

        // Only storage is written here. If the caller renamed an entry that is held in the list,
        // this re-sort moves it to its new place.
        Collections.sort(servers);
    }
}
