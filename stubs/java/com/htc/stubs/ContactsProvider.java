/*
 * Stands in for Android's contacts provider (authority com.android.contacts), for the lookups the
 * mail widgets make: contacts/<id> (display_name, photo_id), data/emails (contact_id by data1, the
 * address) and data/<id> (a photo's bytes in data15). Rows live in an in-memory SQLite database:
 * table contacts, and table data holding e-mail and photo rows told apart by mimetype. Rows come
 * in through ContentResolver.insert on contacts and data.
 */
package com.htc.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.List;

public class ContactsProvider extends ContentProvider {
    /**
     * The database of the newest provider; a new one (next test) closes the one before.
     */
    private static SQLiteDatabase sLast;
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        if (sLast != null)
            sLast.close();
        mDb = sLast = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data15 BLOB)");
        return true;
    }

    /**
     * contacts and data, contacts/<id> and data/<id> for one row, data/emails for the e-mail rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1) {
            boolean emails = seg.get(1).equals("emails");
            where = DatabaseUtils.concatenateWhere(where, emails ? "mimetype=?" : "_id=?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[] {emails ? Email.CONTENT_ITEM_TYPE : seg.get(1)});
        }
        return mDb.query(seg.get(0), projection, where, args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return mDb.update(uri.getPathSegments().get(0), values, where, args);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return mDb.delete(uri.getPathSegments().get(0), where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
