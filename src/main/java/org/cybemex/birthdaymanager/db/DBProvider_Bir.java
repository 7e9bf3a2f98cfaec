/*
 * Exposes the birthday table through a ContentProvider. Its one database connection is opened in
 * onCreate by the nested DatabaseHelper and shared by query, insert, update and delete. Each
 * operation works on the whole table whatever the URI path, and the URI is used only for
 * notifications and error text. Each write calls notifyChange so that cursors registered in query
 * can refresh. The helper builds the table from DB.BIRDB_CREATE on first open and again on version
 * upgrades.
 */
package org.cybemex.birthdaymanager.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import org.cybemex.birthdaymanager.Common;


public class DBProvider_Bir extends ContentProvider {
    public static final String DB_TABLE = "birthday";

    public static final String TAG = "DBProvider_Bir";

    public static final String PATH_SINGLE = DB_TABLE + "/#";
    public static final String PATH_MULTIPLE = DB_TABLE;

    /**
     * CONTENT_URI is just the authority with no path; inserted rows are reported as this URI with
     * the row id appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + DB.AUTHORITY_MAIN);

    public SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        // A null selection deletes every row; otherwise selection and selectionArgs filter the
        // rows. The number of rows removed is returned.
        if (selection != null) {
            count = database.delete(DB_TABLE, selection, selectionArgs);
        } else {
            count = database.delete(DB_TABLE, null, null);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues v;

        // The values are copied into a new ContentValues, and a null argument becomes an empty
        // set.
        if (initialValues != null) {
            v = new ContentValues(initialValues);
        } else {
            v = new ContentValues();
        }

        long rowId = database.insert(DB_TABLE, "history_hack", v);
        // SQLiteDatabase.insert returns -1 on failure and the autoincrement key starts at 1, so
        // any id above 0 is a new row; anything else throws SQLException.
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        database = dbHelper.getWritableDatabase();
        // onCreate reports success only when a writable database was obtained.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(DB_TABLE);

        // A null or empty sortOrder falls back to ascending _id, and the cursor is registered for
        // changes on the URI that was requested.
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? DB.DEFAULT_SORT_ORDER : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        final String newWhere;
        if (whereClause == null) {
            newWhere = null;
        } else {
            // A clause that does not end in =? has it appended: "_id" becomes "_id=?", while
            // "_id=?" passes unchanged. A null clause updates every row.
            newWhere = whereClause.endsWith("=?") ? whereClause : whereClause + "=?";
        }

        int count = database.update(DB_TABLE, values, newWhere, whereArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DB.DB_NAME, null, DB.DB_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            try {
                // A SQLException is logged and not rethrown, so opening the database continues
                // even if the table was not created.
                db.execSQL(DB.BIRDB_CREATE);
            } catch (SQLException e) {
                Common.log("DB Create error:" + e);
            }
        }

        @Override
        public final void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }

        /**
         * BIRDB_CREATE uses IF NOT EXISTS, so an upgrade leaves an existing table and its rows as
         * they are.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // create the table if it is missing
            onCreate(db);
        }
    }
}
