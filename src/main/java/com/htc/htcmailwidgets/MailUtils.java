/*
 * Reads what the widgets and the account chooser show: accounts, mailboxes and messages from the
 * mail app's provider (content://mail/...), and the sender's contact from Android's contacts
 * provider. Every call queries afresh; nothing is cached.
 */
package com.htc.htcmailwidgets;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

public class MailUtils {
    public static final Uri sAccountsURI = Uri.parse("content://mail/accounts");
    public static final Uri sMessagesURI = Uri.parse("content://mail/messages");
    public static final Uri sProvidersURI = Uri.parse("content://mail/providers");
    private static final Uri sMailboxesURI = Uri.parse("content://mail/mailboxes");

    /**
     * The message columns both widgets read by name.
     */
    public static final String[] sMAIL_PROJECTION = new String[] {
        "_id", "_subject", "_subjtype", "_internaldate", "_from", "_fromEmail", "_flags", "_read",
        "_account", "_incAttachment", "_importance", "_mailAct", "_messageClassInt"
    };

    public static class Account {
        public long id;
        public String desc;
        public String email;
        /**
         * 4 is Exchange ActiveSync.
         */
        public int protocol;
        /**
         * The type of the mailbox the widgets show (getDefaultMailBoxId).
         */
        public int defaultfolderid;
    }

    public static class ContactInfo {
        public String name;
        /**
         * 0 when the contact has no photo.
         */
        public long photo_id;
    }

    /**
     * The home screen's version, 3 for Sense 2.0, 0 when the device does not say.
     */
    public static int getSenseVersion() {
        return SystemProperties.getInt("ro.build.sense.version", 0);
    }

    /**
     * The accounts not deleted, in the order they were added.
     */
    public static Account[] getAccounts(Context context) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        Cursor c = context.getContentResolver().query(sAccountsURI,
                new String[] {"_id", "_desc", "_emailaddress", "_protocol", "_defaultfolder"},
                "_del != 1", null, "_id");
        if (c != null) {
            while (c.moveToNext()) {
                Account account = new Account();
                account.id = c.getLong(0);
                account.desc = c.getString(1);
                account.email = c.getString(2);
                account.protocol = c.getInt(3);
                account.defaultfolderid = c.getInt(4);
                accounts.add(account);
            }
            c.close();
        }
        return accounts.toArray(new Account[accounts.size()]);
    }

    public static boolean IsAccountExisted(Context context, String where) {
        Cursor c = context.getContentResolver().query(sAccountsURI, new String[] {"_id"}, where, null, null);
        boolean existed = c != null && c.getCount() > 0;
        if (c != null)
            c.close();
        return existed;
    }

    /**
     * The id of the account's mailbox of the given type, or -1 when it has none.
     */
    public static long getDefaultMailBoxId(Context context, long accountId, int defaultFolder) {
        return queryLong(context, sMailboxesURI, "_id", "_account=? AND _type=?",
                String.valueOf(accountId), String.valueOf(defaultFolder));
    }

    /**
     * The unread mails in the account's default mailbox, or -1 when the account or the mailbox is
     * missing.
     */
    public static int getUnreadMail(Context context, long accountId) {
        long folder = queryLong(context, sAccountsURI, "_defaultfolder", "_id=?", String.valueOf(accountId));
        long mailboxId = folder < 0 ? -1 : getDefaultMailBoxId(context, accountId, (int) folder);
        if (mailboxId < 0)
            return -1;
        Cursor c = context.getContentResolver().query(sMessagesURI, new String[] {"_id"},
                "_account=? AND _mailboxId=? AND _del=-1 AND (_read & 1)=0",
                new String[] {String.valueOf(accountId), String.valueOf(mailboxId)}, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * The mail's text, or null when the mail is gone.
     */
    public static String getMailBody(Context context, int messageId) {
        String body = null;
        Cursor c = context.getContentResolver().query(sMessagesURI, new String[] {"_body"}, "_id=?",
                new String[] {String.valueOf(messageId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                body = c.getString(0);
            c.close();
        }
        return body;
    }

    /**
     * The id of the contact that has this e-mail address, or -1 when none has.
     */
    public static int getContactFromEmail(Context context, String email) {
        if (email == null || email.length() == 0)
            return -1;
        return (int) queryLong(context, Email.CONTENT_URI, Email.CONTACT_ID, Email.ADDRESS + "=?", email);
    }

    /**
     * The contact's name and photo id, or null when there is no such contact.
     */
    public static ContactInfo getSpecifiedContactInfo(Context context, long contactId) {
        ContactInfo info = null;
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                new String[] {Contacts.DISPLAY_NAME, Contacts.PHOTO_ID}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                info = new ContactInfo();
                info.name = c.getString(0);
                info.photo_id = c.getLong(1);
            }
            c.close();
        }
        return info;
    }

    /**
     * The first matching row's column as a long, or -1 when no row matches.
     */
    private static long queryLong(Context context, Uri uri, String column, String where, String... args) {
        long value = -1;
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, where, args, null);
        if (c != null) {
            if (c.moveToFirst())
                value = c.getLong(0);
            c.close();
        }
        return value;
    }
}
