/*
 * Stands in for the vendor mail app's content provider (authority "mail"): accounts, providers,
 * mailboxes and messages in an in-memory SQLite database, the table named by the uri's first
 * path segment. It answers the widgets' own where and sort strings (a sort may end in
 * "limit <n>"), updates content://mail/messages/addtrack/<id>, deletes
 * content://mail/deleteMessage/<id>, and takes rows through ContentResolver.insert.
 */
package com.htc.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailProvider extends ContentProvider {
    private static final Pattern LIMIT = Pattern.compile("(?is)(.*?)\\s*\\blimit\\s+(\\d+)\\s*");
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
        mDb.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, _desc TEXT, _emailaddress TEXT,"
                + " _provider TEXT, _protocol INTEGER DEFAULT 0, _defaultfolder INTEGER DEFAULT 1,"
                + " _askBeforeDelete INTEGER DEFAULT 0, _del INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE TABLE providers (_id INTEGER PRIMARY KEY, _provider TEXT, _domain TEXT)");
        mDb.execSQL("CREATE TABLE mailboxes (_id INTEGER PRIMARY KEY, _account INTEGER, _name TEXT,"
                + " _type INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, _account INTEGER, _mailboxId INTEGER,"
                + " _subjtype TEXT DEFAULT '', _subject TEXT DEFAULT '', _from TEXT DEFAULT '',"
                + " _fromEmail TEXT DEFAULT '', _internaldate INTEGER DEFAULT 0, _flags INTEGER DEFAULT 0,"
                + " _read INTEGER DEFAULT 0, _incAttachment INTEGER DEFAULT 0, _importance INTEGER DEFAULT 1,"
                + " _mailAct INTEGER DEFAULT 0, _messageClassInt INTEGER DEFAULT 0, _del INTEGER DEFAULT -1,"
                + " _body TEXT DEFAULT '')");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort) {
        String limit = null;
        Matcher m = LIMIT.matcher(sort == null ? "" : sort);
        if (m.matches()) {
            sort = m.group(1).isEmpty() ? null : m.group(1);
            limit = m.group(2);
        }
        Cursor c = mDb.query(uri.getPathSegments().get(0), projection, where, args, null, null, sort, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        c.getCount(); // fills the window here, as the platform's query does, before other threads read it
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = mDb.insertOrThrow(table, null, values);
        changed(table);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return write(uri, values, where, args);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return write(uri, null, where, args);
    }

    /**
     * Updates (values given) or deletes rows. A uri ending in a number, as messages/addtrack/<id>
     * and deleteMessage/<id>, means that row of its table; deleteMessage is the messages table.
     */
    private int write(Uri uri, ContentValues values, String where, String[] args) {
        List<String> seg = uri.getPathSegments();
        String table = seg.get(0).equals("deleteMessage") ? "messages" : seg.get(0);
        String last = seg.get(seg.size() - 1);
        if (seg.size() > 1 && last.matches("\\d+")) {
            where = "_id=?";
            args = new String[] {last};
        }
        int rows = values == null ? mDb.delete(table, where, args) : mDb.update(table, values, where, args);
        if (rows > 0)
            changed(table);
        return rows;
    }

    private void changed(String table) {
        getContext().getContentResolver().notifyChange(Uri.parse("content://mail/" + table), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
