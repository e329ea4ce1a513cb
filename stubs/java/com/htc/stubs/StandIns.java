/*
 * Puts the stand-ins for the mail app's provider (MailProvider, authority "mail") and Android's
 * contacts provider (ContactsProvider, com.android.contacts) in place under Robolectric, and fills
 * them from a data file: one row a line, the table name first, then tab-separated column=value
 * pairs; a value "@name" is the bytes of the file "name" beside the data file (a contact photo).
 * Blank lines and lines starting with '#' are skipped. Tables accounts, providers, mailboxes and
 * messages go to the mail provider, contacts and data to the contacts provider.
 */
package com.htc.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {
    /**
     * Registers both providers, empty, then adds the rows of dataFile unless it is null.
     */
    public static void install(String dataFile) throws IOException {
        Robolectric.setupContentProvider(MailProvider.class, "mail");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        if (dataFile == null)
            return;
        Path file = Paths.get(dataFile);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] fields = line.split("\t");
            ContentValues values = new ContentValues();
            for (int i = 1; i < fields.length; i++) {
                String column = fields[i].substring(0, fields[i].indexOf('='));
                String value = fields[i].substring(column.length() + 1);
                if (value.startsWith("@"))
                    values.put(column, Files.readAllBytes(file.resolveSibling(value.substring(1))));
                else
                    values.put(column, value);
            }
            String table = fields[0];
            String authority = table.equals("contacts") || table.equals("data") ? ContactsContract.AUTHORITY : "mail";
            resolver.insert(Uri.parse("content://" + authority + "/" + table), values);
        }
    }
}
