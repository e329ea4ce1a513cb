/*
 * Robolectric tests that drive MailWidgetView inside HostActivity and check what it shows and
 * starts. Each test first writes accounts, mailboxes, messages and contacts through the host's
 * ContentResolver. It then adds a widget, optionally with a chosen-account intent, and acts on it
 * with synthetic touches, clicks, broadcasts and pause/resume cycles. Assertions read texts and
 * visibilities from the newest widget (mRoot), or activities, services and broadcasts recorded by
 * the host's shadow. HomeScreen.settle() follows each action so that posted work and animations
 * finish before anything is read.
 */
package com.htc.htcmailwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.htc.home.HostActivity;
import com.htc.stubs.StandIns;
import com.htc.widget.ActionBar;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** The mail widget's jobs (W1-W9 of JOBS.md) run through the stand-in home screen. */
@RunWith(RobolectricTestRunner.class)
public class MailWidgetViewTest {
    /**
     * Base for every mail's _internaldate: mail n gets DAY plus n minutes, so a higher id is
     * always the newer mail.
     */
    private static final long DAY = 1718280000000L; // 06/13/2024, noon UTC
    /**
     * Pre-incremented before each use, so the first widget of a run gets id 101, and no two
     * widgets in the run share an id unless a test passes one explicitly.
     */
    private static int sWidgetId = 100; // stored properties outlive a test: a new id each widget
    private ContentResolver mCr;
    private ActivityController<HostActivity> mCtl;
    private HostActivity mHost;
    private View mRoot;

    @Before
    public void setUp() throws Exception {
        StandIns.install(null);
        // setup() takes the activity through create, start and resume, so widgets are added to a
        // resumed host; mCtl is kept so pauseResume can pause and resume it later.
        mCtl = Robolectric.buildActivity(HostActivity.class).setup();
        mHost = mCtl.get();
        // Every insert, update, delete and row count in the tests goes through this one resolver.
        mCr = mHost.getContentResolver();
    }

    // ---- data and widget helpers

    private void insert(String table, Object... kv) {
        // kv holds alternating column names and values; an odd count would throw at kv[i + 1].
        ContentValues v = new ContentValues();
        // Byte arrays are stored as blobs (contact photos); every other value goes in as its
        // String.valueOf text, so the number 3 is stored as "3".
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof byte[])
                v.put((String) kv[i], (byte[]) kv[i + 1]);
            else
                v.put((String) kv[i], String.valueOf(kv[i + 1]));
        mCr.insert(Uri.parse(table.startsWith("content:") ? table : "content://mail/" + table), v);
    }

    /** An account with its inbox (mailbox id = account id). */
    private void account(int id, String name, int protocol, int ask) {
        // _protocol 4 marks the account that w9 expects to pause its sync, and _askBeforeDelete 1
        // makes the widget ask before deleting, as w4 checks.
        insert("accounts", "_id", id, "_desc", name, "_emailaddress", name + "@example.com", "_protocol", protocol,
                "_askBeforeDelete", ask);
        // The inbox takes the account's id, which is why mail() can use the account id as
        // _mailboxId.
        insert("mailboxes", "_id", id, "_account", id, "_name", "Inbox");
    }

    /** Mail id: from "Sender id", "Subject id", "Body id", newer with a higher id, unread. */
    private void mail(int id, int account) {
        // No _read column is set, so every new mail starts unread; w1 marks one read to get an
        // unread count of 2 out of 3.
        insert("messages", "_id", id, "_account", account, "_mailboxId", account, "_subject", "Subject " + id,
                "_from", "Sender " + id, "_fromEmail", "s" + id + "@example.com", "_internaldate", DAY + id * 60000L,
                "_body", "Body " + id);
    }

    private void update(int mail, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, String.valueOf(value));
        // Changes go through the messages/addtrack/<id> URI, and the value is stored as its string
        // form, like insert().
        mCr.update(Uri.parse("content://mail/messages/addtrack/" + mail), v, null, null);
    }

    /** A contact with this address, and a photo when photo is not null. */
    private void contact(int id, String name, String email, byte[] photo) {
        // photo_id points at a data row whose _id is id + 1000 (contact 1 gets photo row 1001), or
        // is 0 when there is no photo.
        insert("content://com.android.contacts/contacts", "_id", id, "display_name", name, "photo_id", photo == null ? 0 : id + 1000);
        // The email data row ties the address to the contact; this is what lets a mail whose
        // _fromEmail equals it show the contact's name and photo.
        insert("content://com.android.contacts/data", "contact_id", id, "mimetype",
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email);
        // The photo row reuses the id + 1000 referenced by photo_id and holds the image bytes in
        // data15.
        if (photo != null)
            insert("content://com.android.contacts/data", "_id", id + 1000, "contact_id", id, "data15", photo);
    }

    private void mails(int account, int... ids) {
        for (int id : ids)
            mail(id, account);
    }

    private void add(Intent intent) throws Exception {
        // Each call takes a fresh id from the shared counter; w7 uses the two-argument form to
        // re-add a widget under the same id.
        add(++sWidgetId, intent);
    }

    private void add(int id, Intent intent) throws Exception {
        mHost.addWidget(MailWidgetView.class, id, intent);
        // Settling before the lookup lets the widget finish loading its first mail, so the first
        // assertion sees the loaded page.
        HomeScreen.settle();
        // The workspace is the first child of the activity's content view, and widgets are
        // appended to it.
        ViewGroup workspace = (ViewGroup) ((ViewGroup) mHost.findViewById(android.R.id.content)).getChildAt(0);
        // The last child is the widget just added; mRoot is replaced, so from here on every helper
        // reads only this widget.
        mRoot = workspace.getChildAt(workspace.getChildCount() - 1);
    }

    private String text(int id) {
        // Searches the whole widget, for views that appear once, such as the position counter or
        // the empty-account texts.
        return ((TextView) mRoot.findViewById(id)).getText().toString();
    }

    /** A text of the page showing the current mail. */
    private String page(int id) {
        // The switcher holds more than one page with the same view ids, so per-mail fields must be
        // read from the page being shown.
        return ((TextView) current().findViewById(id)).getText().toString();
    }

    private String welcome() {
        return ((TextView) mRoot.findViewById(R.id.welcome_mail).findViewById(R.id.body_text)).getText().toString();
    }

    private View current() {
        return ((SingleInMultiOutAnimator) mRoot.findViewById(R.id.item_switcher)).getCurrentView();
    }

    private ActionBar bar() {
        return (ActionBar) mRoot.findViewById(R.id.task_bar);
    }

    /** The unread count on the action bar, "" when hidden. */
    private String count() {
        // The second child of the action bar is read as the unread-count label.
        TextView t = (TextView) bar().getChildAt(1);
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    /** A finger down at ys[0], moved through the others and lifted at the last, 100 ms apart. */
    private void touch(float... ys) {
        // Times start from the current uptime; event i is stamped 100 ms after the down time, and
        // x stays fixed at 160.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            // The first y is the down, the last the up, and any between are moves; with two equal
            // values, as in w3, this is a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // For touch(200, 150, 100, 100): down at y 200, moves to 150 and 100, then up at 100
            // at t + 300 ms.
            MotionEvent e = MotionEvent.obtain(t, t + 100 * i, action, 160, ys[i], 0);
            mRoot.dispatchTouchEvent(e);
            // Each obtained event is recycled after dispatch.
            e.recycle();
        }
    }

    private void drag(float... ys) {
        // Unlike touch(), drag() settles afterwards; the cache test calls touch() twice in a row
        // so that the second gesture arrives while the first page change is still running.
        touch(ys);
        HomeScreen.settle();
    }

    private void broadcast(Intent intent) {
        mHost.sendBroadcast(intent);
        HomeScreen.settle();
    }

    private Intent change(String list, long... ids) {
        // The mail app's change notice for account 1; list names a change kind such as messageRead
        // or messageDelete, and ids are the affected mails.
        return new Intent(MailWidgetView.ACTION_HTC_MAIL_CHANGE).putExtra("accountId", 1L).putExtra(list, ids);
    }

    private Intent chosen(long id, String name) {
        // Mirrors the extras of an account-option result: id and name as given, protocol 0 and
        // default folder 1. It is used both as the add intent and as the result in w7.
        return new Intent().putExtra("ACCOUNT_ID", id).putExtra("ACCOUNT_NAME", name)
                .putExtra("ACCOUNT_PROTOCOL", 0).putExtra("ACCOUNT_DEFAULTFOLDER", 1);
    }

    private void pauseResume(Runnable whilePaused) {
        // The widget is paused before the action runs, so broadcasts sent inside it reach a paused
        // home screen; the tests check that these are applied once it resumes.
        mCtl.pause();
        HomeScreen.settle();
        whilePaused.run();
        HomeScreen.settle();
        mCtl.resume();
        // The final settle lets the work queued on resume finish before the caller asserts.
        HomeScreen.settle();
    }

    private int rows(String where) {
        // try-with-resources closes the cursor once the count is taken; a count of 0 proves a
        // delete reached the provider.
        try (Cursor c = mCr.query(MailUtils.sMessagesURI, null, where, null, null)) {
            return c.getCount();
        }
    }

    private Intent started() {
        // Each call consumes one recorded start, so consecutive calls return successive
        // activities, and null once none are left.
        return shadowOf(mHost).getNextStartedActivity();
    }

    // ---- one test per job

    @Test
    public void w1ShowsTheNewestMailWithContactCounterAndUnreadCount() throws Exception {
        // Two accounts so that both are in place when the second widget is added below.
        account(1, "Work", 0, 0);
        account(2, "Home", 0, 0);
        mails(1, 1, 2, 3);
        // Mail 1 read and mails 2 and 3 unread, so the action bar shows 2.
        update(1, "_read", 1);
        // The contact's address is the sender of mail 3, the newest, so the first page shows the
        // contact's name and photo.
        contact(1, "Anna Berg", "s3@example.com", Files.readAllBytes(Paths.get("sample/anna.png")));
        add(chosen(1, "Work"));
        // Mails are ordered newest first: mail 3 is position 1 of 3.
        assertEquals("1 / 3", text(R.id.no_of_all));
        assertEquals("Anna Berg", page(R.id.name_text));
        assertEquals("06/13/2024", page(R.id.date_text));
        assertEquals("Work", page(R.id.account_text));
        assertEquals("Subject 3", page(R.id.subject_text));
        assertEquals("Body 3", page(R.id.body_text));
        assertEquals(View.VISIBLE, current().findViewById(R.id.unread).getVisibility());
        assertEquals(View.VISIBLE, current().findViewById(R.id.photo).getVisibility());
        assertEquals("2", count());
        // an account without mail: its name and the empty message
        add(chosen(2, "Home"));
        // The second widget's account has no mail, so the switcher is hidden and its name and the
        // empty text show instead.
        assertEquals("Home", text(R.id.no_mail_account_text));
        assertEquals("No messages", text(R.id.no_mail_text));
        assertEquals(View.GONE, mRoot.findViewById(R.id.item_switcher).getVisibility());
    }

    @Test
    public void w2DragPagesThroughTheMails() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2, 3);
        add(null);
        // A finger moving up, from y 200 to 100, goes on to the next older mail: mail 2 at
        // position 2.
        drag(200, 150, 100, 100); // up: the next mail
        assertEquals("2 / 3", text(R.id.no_of_all));
        assertEquals("Subject 2", page(R.id.subject_text));
        drag(100, 150, 200, 200); // down: back to the first
        assertEquals("1 / 3", text(R.id.no_of_all));
        assertEquals("Subject 3", page(R.id.subject_text));
        drag(100, 150, 200, 200); // no mail before the first
        assertEquals("1 / 3", text(R.id.no_of_all));
        assertEquals("Subject 3", page(R.id.subject_text));
        // The finger goes up and is held, then is flung back below its start, ending the gesture
        // on the starting page.
        drag(200, 100, 100, 100, 200, 300, 300); // up, held, then flung back down: stays
        assertEquals("1 / 3", text(R.id.no_of_all));
        assertEquals("Subject 3", page(R.id.subject_text));
    }

    /** The y, from the widget's top, of the middle of a view of the current page. */
    private float middle(int id) {
        // Positions are taken in window coordinates for both views, so the difference is
        // independent of where the widget sits on screen.
        View v = current().findViewById(id);
        int[] root = new int[2], view = new int[2];
        mRoot.getLocationInWindow(root);
        v.getLocationInWindow(view);
        // For a view whose top is 40 px below the widget's top and which is 30 px high, this gives
        // 55.
        return view[1] - root[1] + v.getHeight() / 2f;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's text metrics, so the page lies as it shows
    public void w3TapOpensTheMailOrTheContactCard() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2);
        // The contact's address is the sender of mail 2, the newest, so the photo on the first
        // page belongs to this contact.
        contact(7, "Tom", "s2@example.com", null);
        add(null);
        // A tap (down and up at the same y) on the body opens the shown mail.
        drag(middle(R.id.body_text), middle(R.id.body_text));
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://mail/messages/2", open.getDataString());
        assertEquals(1L, open.getLongExtra("accountID", -1));
        // The newest mail sits at list position 0; the sort rule and where clause tell the opened
        // view how the widget's list was built.
        assertEquals(0, open.getIntExtra("position", -1));
        assertEquals("_internaldate collate nocase desc, _internaldate desc", open.getStringExtra("sortRule"));
        assertEquals("( _account=1 AND _del=-1 AND _mailboxId=1)", open.getStringExtra("where"));
        // A tap on the photo opens the contact card rather than the mail.
        drag(middle(R.id.photo), middle(R.id.photo));
        assertEquals("content://com.android.contacts/contacts/7", started().getDataString());
    }

    @Test
    public void w4DeleteWithAndWithoutConfirmation() throws Exception {
        account(1, "Work", 0, 0);
        // The second account sets _askBeforeDelete, so only its deletes go through the dialog.
        account(2, "Home", 0, 1);
        mails(1, 1, 2, 3);
        mails(2, 4, 5);
        add(chosen(1, "Work"));
        // Account 1 deletes without asking: mail 3 leaves the provider and mail 2 becomes 1 of 2.
        mRoot.findViewById(R.id.mail_delete_delegate).performClick();
        HomeScreen.settle();
        assertEquals(0, rows("_id=3"));
        assertEquals("1 / 2", text(R.id.no_of_all));
        assertEquals("Subject 2", page(R.id.subject_text));
        // asks first: Cancel keeps the mail, OK deletes it
        add(chosen(2, "Home"));
        mRoot.findViewById(R.id.mail_delete_delegate).performClick();
        // The negative button leaves mail 5 both in the provider and on screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        HomeScreen.settle();
        assertEquals(1, rows("_id=5"));
        assertEquals("Subject 5", page(R.id.subject_text));
        mRoot.findViewById(R.id.mail_delete_delegate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.settle();
        assertEquals(0, rows("_id=5"));
        // After the confirmed delete only mail 4 remains, so the counter reads 1 / 1.
        assertEquals("1 / 1", text(R.id.no_of_all));
        assertEquals("Subject 4", page(R.id.subject_text));
    }

    @Test
    public void w5ReplyComposesAnAnswer() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2);
        add(null);
        // The flag control sends a reply to the shown mail, mail 2, the newest.
        mRoot.findViewById(R.id.mail_flag_delegate).performClick();
        Intent reply = started();
        assertEquals("com.htc.android.mail.ComposeActivity", reply.getComponent().getClassName());
        assertEquals("reply", reply.getStringExtra("cmd"));
        assertEquals("content://mail/messages/2", reply.getDataString());
    }

    @Test
    public void w6ActionBarOpensTheListAndComposes() throws Exception {
        // Added with no account at all: both action-bar buttons are disabled.
        add(null);
        assertFalse(bar().getLeftButton().isEnabled());
        assertFalse(bar().getRightButton().isEnabled());
        bar().getLeftButton().performClick();
        bar().getRightButton().performClick();
        // The clicks on the disabled buttons started nothing.
        assertNull(started());
        account(1, "Work", 0, 0);
        // A new widget is added after the account exists, so its action bar is built with the
        // account in place.
        add(null);
        bar().getLeftButton().performClick();
        Intent list = started();
        // The left button opens the list of the shown account, account 1; the right one composes.
        assertEquals("content://mail/accounts/1", list.getDataString());
        assertEquals("com.htc.android.mail.MailListTab", list.getComponent().getClassName());
        bar().getRightButton().performClick();
        assertEquals("compose", started().getStringExtra("cmd"));
    }

    @Test
    public void w7ChosenAccountIsShownStoredAndRestored() throws Exception {
        account(1, "Work", 0, 0);
        account(2, "Home", 0, 0);
        mails(2, 5);
        // The id is kept so that the same widget can be removed and added again later.
        int id = ++sWidgetId;
        add(id, null);
        // With two accounts and none chosen, the widget shows the welcome page asking for a
        // choice.
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.welcome_mail).getVisibility());
        assertEquals("You have several mail accounts. Tap here to choose the one to show.", welcome());
        mRoot.findViewById(R.id.welcome_mail).performClick();
        // The tap starts the option activity for a result; this request is what receiveResult
        // answers below.
        Intent option = shadowOf(mHost).getNextStartedActivityForResult().intent;
        assertEquals("AccountOption", option.getAction());
        assertEquals("com.htc.htcmailwidgets/open", option.getType());
        // The result arrives while the host is paused, as it would while the option screen covers
        // it.
        pauseResume(() -> shadowOf(mHost).receiveResult(option, Activity.RESULT_OK, chosen(2, "Home")));
        assertEquals("Subject 5", page(R.id.subject_text));
        // Removing and re-adding under the same id, with no intent, proves the choice was stored
        // for that id and read back.
        mHost.removeWidget(id);
        add(id, null);
        assertEquals("Home", page(R.id.account_text));
        assertEquals("Subject 5", page(R.id.subject_text));
    }

    @Test
    public void w8BroadcastsUpdateTheWidget() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2, 3);
        add(null);
        // the mail app read the shown mail while the home screen was paused
        pauseResume(() -> mHost.sendBroadcast(change("messageRead", 3)));
        // The read notice for mail 3, sent while paused, hides its unread mark once the host
        // resumes.
        assertEquals(View.INVISIBLE, current().findViewById(R.id.unread).getVisibility());
        // a sync brings a new mail of today: the shown one stays
        insert("messages", "_id", 4, "_account", 1, "_mailboxId", 1, "_subject", "New", "_internaldate",
                System.currentTimeMillis());
        broadcast(new Intent(MailWidgetView.ACTION_HTC_MAIL_CHANGE).putExtra("syncFinish", true));
        // The shown mail keeps its place on screen while its position moves from 1 to 2 of 4.
        assertEquals("2 / 4", text(R.id.no_of_all));
        assertEquals("Subject 3", page(R.id.subject_text));
        // A downward drag goes back to the newer mail, now at position 1.
        drag(100, 150, 200, 200);
        assertEquals("New", page(R.id.subject_text));
        // a time of today follows the 12/24-hour setting
        assertTrue(page(R.id.date_text).matches("\\d+:\\d\\d [AP]M"));
        // Setting 24-hour time and sending TIMEFORMAT_CHANGED must redraw the date field without
        // any other change.
        Settings.System.putString(mCr, Settings.System.TIME_12_24, "24");
        broadcast(new Intent("android.intent.action.TIMEFORMAT_CHANGED"));
        assertTrue(page(R.id.date_text).matches("\\d\\d:\\d\\d"));
        // a new-mail notice while shown: the mail service is asked to cancel it
        while (shadowOf(mHost).getNextStartedService() != null);
        broadcast(new Intent("android.mail.notification.NotifyNewMail"));
        Intent cancel = shadowOf(mHost).getNextStartedService();
        assertEquals("com.htc.android.mail.intent.action.ACTION_CANCEL_NOTIFIY", cancel.getAction());
        // The cancel request names the shown account, account 1.
        assertEquals(1L, cancel.getLongExtra("AccountId", -1));
    }

    @Test
    public void w9AQueryPausesTheEasSyncAndResumesItAfter() throws Exception {
        // Protocol 4 is the account type whose sync the widget pauses around its query.
        account(1, "Work", 4, 0);
        mails(1, 1);
        add(null);
        List<String> sync = new ArrayList<>();
        for (Intent i : shadowOf(mHost).getBroadcastIntents()) {
            if (i.getAction().startsWith("com.htc.eas.intent."))
                sync.add(i.getAction() + " " + i.getStringExtra("com.htc.eas.extra.tag"));
        }
        // Exactly one pause and one resume, in that order, each tagged with the widget's package
        // name.
        assertEquals(List.of("com.htc.eas.intent.pauseSync com.htc.htcmailwidgets",
                "com.htc.eas.intent.resumeSync com.htc.htcmailwidgets"), sync);
    }

    // ---- the rules the jobs rest on

    @Test
    public void cacheRingFollowsThePositionAcrossItsWrap() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2, 3);
        add(null);
        // Ninety more mails, ids 4 to 93, all newer than the first three.
        for (int id = 4; id <= 93; id++)
            mail(id, 1);
        broadcast(new Intent(MailWidgetView.ACTION_HTC_MAIL_CHANGE).putExtra("syncFinish", true));
        // Mails 93 down to 4 now come first, which puts mail 3, still shown, at position 91 of 93.
        assertEquals("91 / 93", text(R.id.no_of_all)); // the shown mail keeps its place
        assertEquals("Subject 3", page(R.id.subject_text));
        // The first back gesture is still animating when the second arrives, so the second page
        // must already be in the cache.
        touch(100, 150, 200, 200); // two pages back at once: the second comes from the cache
        touch(100, 150, 200, 200);
        // Two steps back from 91 give 89, mail 5.
        assertEquals("89 / 93", text(R.id.no_of_all));
        assertEquals("Subject 5", page(R.id.subject_text));
        HomeScreen.settle();
        // One step up from 89 to 90, mail 4.
        drag(200, 150, 100, 100);
        assertEquals("Subject 4", page(R.id.subject_text));
        // Deleting mail 4 closes the gap: mail 3 moves from 91 to 90, and the total drops to 92.
        mRoot.findViewById(R.id.mail_delete_delegate).performClick(); // the cache closes up
        HomeScreen.settle();
        assertEquals("90 / 92", text(R.id.no_of_all));
        assertEquals("Subject 3", page(R.id.subject_text));
        // The next step up reaches position 91, which is now mail 2.
        drag(200, 150, 100, 100);
        assertEquals("91 / 92", text(R.id.no_of_all));
        assertEquals("Subject 2", page(R.id.subject_text));
    }

    @Test
    public void changeListsApplyToTheCachedMailsOnResume() throws Exception {
        account(1, "Work", 0, 0);
        mails(1, 1, 2, 3);
        add(null);
        // The body of mail 2 changes in the provider only; the widget keeps its cached copy until
        // told to reload it.
        update(2, "_body", "Body 2 reloaded");
        // reading the shown mail, reloading another
        pauseResume(() -> mHost.sendBroadcast(change("messageRead", 3).putExtra("messageReload", new long[] {2})));
        assertEquals(View.INVISIBLE, current().findViewById(R.id.unread).getVisibility());
        // The shown mail's body stays as it was, since only mail 2 was reloaded.
        assertEquals("Body 3", page(R.id.body_text));
        // a later change of another mail leaves the shown one read
        pauseResume(() -> mHost.sendBroadcast(change("messageRead", 2)));
        assertEquals(View.INVISIBLE, current().findViewById(R.id.unread).getVisibility());
        drag(200, 150, 100, 100);
        // The reloaded body and the read state both reach mail 2's cached page.
        assertEquals("Body 2 reloaded", page(R.id.body_text));
        assertEquals(View.INVISIBLE, current().findViewById(R.id.unread).getVisibility());
        // An unread notice brings the mark back on the shown mail.
        pauseResume(() -> mHost.sendBroadcast(change("messageUnread", 2)));
        assertEquals(View.VISIBLE, current().findViewById(R.id.unread).getVisibility());
        // the shown mail deleted in the mail app
        pauseResume(() -> {
            // The row is removed in the provider before the notice, as the mail app would do.
            mCr.delete(Uri.parse("content://mail/deleteMessage/2"), null, null);
            mHost.sendBroadcast(change("messageDelete", 2));
        });
        HomeScreen.settle();
        // Mail 2 leaves the list, so the next mail, mail 1, is shown at position 2 of 2.
        assertEquals("2 / 2", text(R.id.no_of_all));
        assertEquals("Subject 1", page(R.id.subject_text));
    }

    @Test
    public void accountStates() throws Exception {
        // none: the welcome page starts the account setup
        add(null);
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.welcome_mail).getVisibility());
        // With no accounts, the welcome page offers the account setup, and a tap starts the
        // provider list.
        assertEquals("You have no mail account yet. Tap here to set one up.", welcome());
        mRoot.findViewById(R.id.welcome_mail).performClick();
        assertEquals("com.htc.android.mail.ProviderListScreen", started().getComponent().getClassName());
        // one appears: taken by itself
        account(1, "Work", 0, 0);
        mails(1, 1, 2);
        // An accountChange notice makes the widget pick up the only account without a choice.
        broadcast(new Intent(MailWidgetView.ACTION_HTC_MAIL_CHANGE).putExtra("accountChange", true));
        assertEquals("Subject 2", page(R.id.subject_text));
        // the shown account removed: its panel, whose tap takes the one left
        account(2, "Home", 0, 0);
        mails(2, 3, 4);
        // This widget is added with account 2 chosen, so it shows that account's newest mail, mail
        // 4.
        add(chosen(2, "Home"));
        assertEquals("Subject 4", page(R.id.subject_text));
        // Removing account 2's row and sending the removal broadcast leaves this widget without
        // its account.
        mCr.delete(Uri.parse("content://mail/accounts"), "_id=2", null);
        broadcast(new Intent(MailWidgetView.HTC_ACTION_EAS_ACNT_REMOVED));
        assertEquals("The account has been deleted.", text(R.id.no_mail_text));
        assertEquals(View.VISIBLE, mRoot.findViewById(R.id.hint_area).getVisibility());
        // Tapping the hint takes the one account left and shows its newest mail, mail 2.
        mRoot.findViewById(R.id.hint_area).performClick();
        HomeScreen.settle();
        assertEquals("Work", page(R.id.account_text));
        assertEquals("Subject 2", page(R.id.subject_text));
    }

    @Test
    public void operatorPresetFillsTheWelcomePage() throws Exception {
        // Three nested bundles: all holds mail_widget, which holds plenty_set1, which holds the
        // welcome fields.
        Bundle item = new Bundle(), preset = new Bundle(), all = new Bundle();
        item.putString("welcome_from", "Operator");
        item.putString("welcome_subject", "Hello");
        item.putString("welcome_body_no_account", "Set up your mail here.");
        preset.putBundle("plenty_set1", item);
        all.putBundle("mail_widget", preset);
        Parcel parcel = Parcel.obtain();
        // The outer bundle is flattened into the parcel, whose bytes become the single value cell
        // of the cursor row.
        all.writeToParcel(parcel, 0);
        MatrixCursor row = new MatrixCursor(new String[] {"value"});
        row.addRow(new Object[] {parcel.marshall()});
        // marshall() has returned a byte array, so the parcel can be recycled before the provider
        // is queried.
        parcel.recycle();
        // The provider answers every query under the customization_settings authority with the
        // same one-row cursor, whatever the URI or selection.
        ShadowContentResolver.registerProviderInternal("customization_settings", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String w, String[] a, String o) { return row; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String w, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
        });
        add(null);
        // With no accounts, the welcome page shows the preset's no-account body in place of the
        // default text.
        assertEquals("Set up your mail here.", welcome());
    }
}
