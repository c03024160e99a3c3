package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solbevia.remoteplus.android.server.DirectServer;
import com.solbevia.remoteplus.android.server.ProxyServer;
import com.solbevia.remoteplus.android.server.ServerEntry;
import com.solbevia.remoteplus.android.server.ServerRegistry;

import java.util.Vector;

import app.log.Log;

/**
 * SQLite store for server bookmarks and saved field values. name is the bookmarks primary key, so
 * insert fails on a duplicate name, and update and delete match by name.
 */
public class BookmarkStore {
    private final SQLiteDatabase database;
    private final DbOpenHelper helper;

    /**
     * Constructor
     *
     * @param context Context
     */
    public BookmarkStore(Context context) {
        // Create DbOpenHelper, which will create db if necessary
        helper = new DbOpenHelper(context);
        // Runs onCreate or onUpgrade first when the file is missing or older than
        // DATABASE_VERSION.
        database = helper.getWritableDatabase();
    }

    /**
     * Close the database
     */
    public void close() {
        // Guarded so a second close does nothing.
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Save a new bookmark entry to the bookmarks database.
     *
     * @param entry ServerEntry
     */
    public void insertBookmark(ServerEntry entry) {
        // Column mapping: password gets getSavedPassword(); DirectServer puts address and port in
        // val1/val2 and an empty val3; ProxyServer puts username, password and serial number in
        // val1 to val3.
        // Other entry types leave every value null.
        String values[] = new String[6];

        // Create the string array to insert
        if (entry instanceof DirectServer) {
            DirectServer server = (DirectServer) entry;
            values[0] = entry.getName();
            values[1] = entry.getSavedPassword();
            // Type 0 indicates DirectServer
            values[2] = "0";
            values[3] = server.getAddress();
            values[4] = Integer.toString(server.getPort());
            values[5] = "";
        } else if (entry instanceof ProxyServer) {
            ProxyServer server = (ProxyServer) entry;
            values[0] = entry.getName();
            values[1] = entry.getSavedPassword();
            // Type 1 indicates ProxyServer
            values[2] = "1";
            values[3] = server.getUsername();
            values[4] = server.getPassword();
            values[5] = server.getSerialNumber();
        }

        // Execute insert sql
        database.execSQL("INSERT INTO bookmarks (name, password, type, val1, val2, val3) VALUES (?, ?, ?, ?, ?, ?)", values);
    }


    /**
     * Update a field value in the database
     *
     * @param key   String
     * @param value String
     */
    public void saveField(String key, String value) {
        // Order is value then key, matching the placeholders of both the UPDATE and the INSERT.
        String[] values = new String[2];
        values[0] = value;
        values[1] = key;
        if (hasField(key)) {
            database.execSQL("UPDATE fieldState SET value=? WHERE key=?", values);
        } else {
            database.execSQL("INSERT INTO fieldState (value, key) VALUES(?, ?)", values);
        }
    }

    /**
     * Determine if a field is stored in the database
     *
     * @param key String
     * @return boolean
     */
    public boolean hasField(String key) {
        String[] args = new String[1];
        args[0] = key;

        // key is the primary key, so the count is 0 or 1.
        Cursor cursor = database.rawQuery("SELECT * FROM fieldState WHERE key=?", args);
        boolean hasField = false;
        if (cursor.getCount() > 0) {
            hasField = true;
        }

        cursor.close();
        return hasField;
    }

    /**
     * Get a stored field value
     *
     * @param key String
     * @return String
     */
    public String getField(String key) {
        String[] args = new String[1];
        args[0] = key;

        Cursor cursor = database.rawQuery("SELECT * FROM fieldState WHERE key=?", args);
        // A missing key yields "", the same as a stored empty string; hasField tells them apart.
        String value = "";
        if (cursor.moveToFirst()) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }

        cursor.close();
        return value;
    }

    /**
     * Delete the entry parameter from the database
     *
     * @param entry ServerEntry
     */
    public void deleteBookmark(ServerEntry entry) {
        String[] args = new String[1];
        args[0] = entry.getName();
        // Deleting a name that is not stored changes nothing.
        database.execSQL("DELETE FROM bookmarks WHERE name=?", args);
    }

    /**
     * Determine if there are any bookmarks stored
     *
     * @return boolean
     */
    public boolean hasBookmarks() {
        String sql = "SELECT COUNT(*) FROM bookmarks";
        Cursor cursor = database.rawQuery(sql, null);
        // COUNT(*) always returns exactly one row, so moveToFirst cannot miss.
        cursor.moveToFirst();
        boolean hasBookmarks = cursor.getInt(0) > 0;
        cursor.close();
        return hasBookmarks;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getBookmarks() {
        return database.rawQuery("SELECT * FROM bookmarks", null);
    }

    public void updateBookmark(ServerEntry entry) {
        String previousName = entry.getPreviousName();
        // An empty previous name means the entry was not renamed, so the row is matched by its
        // current name. A null previous name binds NULL, and WHERE name=NULL matches no row.
        if ("".equals(previousName)) {
            previousName = entry.getName();
        }

        // Same column mapping as insertBookmark, with the lookup name last for the WHERE
        // placeholder.
        String values[] = new String[7];

        // Create the string array to update
        if (entry instanceof DirectServer) {
            DirectServer server = (DirectServer) entry;
            values[0] = entry.getName();
            values[1] = entry.getSavedPassword();
            // Type 0 indicates DirectServer
            values[2] = "0";
            values[3] = server.getAddress();
            values[4] = Integer.toString(server.getPort());
            values[5] = "";
            values[6] = previousName;
        } else if (entry instanceof ProxyServer) {
            ProxyServer server = (ProxyServer) entry;
            values[0] = entry.getName();
            values[1] = entry.getSavedPassword();
            // Type 1 indicates ProxyServer
            values[2] = "1";
            values[3] = server.getUsername();
            values[4] = server.getPassword();
            values[5] = server.getSerialNumber();
            values[6] = previousName;
        }

        // Execute update sql
        database.execSQL("UPDATE bookmarks SET name=?, password=?, type=?, val1=?, val2=?, val3=? WHERE name=?", values);
    }

    private static class DbOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "remotedb";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; onCreate must
         * build the same schema the upgrade chain ends with.
         */
        private static final int DATABASE_VERSION = 5;

        public DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * New installs get the version 5 schema directly, without running the upgrade steps.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            // Create the initial database
            sqLiteDatabase.execSQL("CREATE TABLE bookmarks (name TEXT PRIMARY KEY, password TEXT, type TEXT, val1 TEXT, val2 TEXT, val3 TEXT )");
            sqLiteDatabase.execSQL("CREATE TABLE fieldState (key TEXT PRIMARY KEY, value TEXT)");
        }

        @SuppressWarnings("squid:MethodCyclomaticComplexity")
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.log("Upgrading Remote+ database from " + oldVersion +
                    " to " + newVersion, Log.LEVEL_WARN);

            // The cases have no break: a database at version N runs every step from N up to 5 in
            // order. A new step goes at the end and must work on the schema left by the steps
            // above it.
            switch (oldVersion) {
                case 1:
                    // Add a password column
                    sqLiteDatabase.execSQL("ALTER TABLE bookmarks ADD COLUMN password TEXT");
                case 2:
                    // Save DirectServer entries to memory
                    Vector<ServerEntry> eVec = new Vector<>();
                    // This step also rebuilds the in-memory ServerRegistry from the migrated rows,
                    // dropping whatever it held.
                    ServerRegistry registry = ServerRegistry.getInstance();
                    // Clear all existing registry entries
                    registry.clear();

                    // Check if there are bookmarks, if not then skip
                    boolean hasBookmarks;
                    String sql = "SELECT COUNT(*) FROM bookmarks";
                    Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
                    cursor.moveToFirst();
                    hasBookmarks = cursor.getInt(0) > 0;
                    cursor.close();

                    if (hasBookmarks) {
                        // Retrieve bookmarks
                        Cursor bookmarkCursor = sqLiteDatabase.rawQuery("SELECT * FROM bookmarks", null);
                        // Extract entries to memory
                        int nameIndex = bookmarkCursor.getColumnIndex("name");
                        // Reads the ip and port columns of the older table. Only DirectServer
                        // entries are built here, so the ProxyServer branch below is not taken in
                        // this step.
                        int ipIndex = bookmarkCursor.getColumnIndex("ip");
                        int portIndex = bookmarkCursor.getColumnIndex("port");
                        while (bookmarkCursor.moveToNext()) {
                            eVec.add(new DirectServer(bookmarkCursor.getString(nameIndex),
                                    bookmarkCursor.getString(ipIndex), bookmarkCursor.getInt(portIndex)));
                        }
                        bookmarkCursor.close();
                    }

                    // Drop existing bookmarks
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS bookmarks");
                    // Create new bookmarks db
                    sqLiteDatabase.execSQL("CREATE TABLE bookmarks (name TEXT PRIMARY KEY, password TEXT, type TEXT, val1 TEXT, val2 TEXT )");
                    // Re-add existing entries
                    for (ServerEntry entry : eVec) {
                        // Add entry to in-memory registry
                        registry.addInMemory(entry);
                        // Get string array of entry data
                        String values[] = new String[5];
                        if (entry instanceof DirectServer) {
                            DirectServer server = (DirectServer) entry;
                            values[0] = entry.getName();
                            values[1] = entry.getSavedPassword();
                            // Type 0 indicates DirectServer
                            values[2] = "0";
                            values[3] = server.getAddress();
                            values[4] = Integer.toString(server.getPort());
                        } else if (entry instanceof ProxyServer) {
                            ProxyServer server = (ProxyServer) entry;
                            values[0] = entry.getName();
                            values[1] = entry.getSavedPassword();
                            // Type 1 indicates ProxyServer
                            values[2] = "1";
                            values[3] = server.getUsername();
                            values[4] = server.getPassword();
                        }
                        // Insert the entry; the val3 column is only added below
                        sqLiteDatabase.execSQL("INSERT INTO bookmarks (name, password, type, val1, val2) VALUES (?, ?, ?, ?, ?)", values);
                    }
                case 3:
                    // Remove settings table
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS settings");
                // Adds val3, then deletes type 1 (ProxyServer) rows, so proxy bookmarks do not
                // survive an upgrade through version 4. fieldState exists only from version 5.
                case 4:
                    // Add val3 to bookmarks
                    sqLiteDatabase.execSQL("ALTER TABLE bookmarks ADD COLUMN val3 TEXT");
                    // Delete proxy entries
                    sqLiteDatabase.execSQL("DELETE FROM bookmarks WHERE type=1");
                    // Create fieldState table
                    sqLiteDatabase.execSQL("CREATE TABLE fieldState (key TEXT PRIMARY KEY, value TEXT)");
            }
        }
    }

}
