/*
 * Adds MailWidgetViewList to a HostActivity and checks what it shows as the mail and contacts
 * providers change through the content resolver. Each step that sets the widget working, whether
 * adding it or sending a broadcast, ends in HomeScreen.settle, so its threads and loopers are done
 * before anything is read. rows() reads the adapter's MailData, while row() and text() read
 * laid-out views. The clock is pinned in setUp, so mail ages and date labels follow from the times
 * the tests give.
 */
package com.htc.htcmailwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.htc.home.HostActivity;
import com.htc.stubs.StandIns;
import com.htc.widget.ActionBar;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The list widget's jobs L1-L6 as the home screen runs them. The widget class is instrumented so
 * that its clock is the one the tests set (SystemClock.setCurrentTimeMillis).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.htc.htcmailwidgets.MailWidgetViewList")
public class MailWidgetViewListTest {
    private static final String CHANGE = MailWidgetViewList.ACTION_HTC_MAIL_CHANGE;
    private static final long DAY = 86400000L;
    /**
     * The time is taken once so that the widget's clock, which setUp sets to it, agrees with the
     * mails' times: mail i is exactly i minutes before it.
     */
    private final long now = System.currentTimeMillis();
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<HostActivity> ctl;
    private HostActivity host;
    private ContentResolver cr;
    private View root;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        SystemClock.setCurrentTimeMillis(now);
        StandIns.install(null);
        ctl = Robolectric.buildActivity(HostActivity.class).setup().windowFocusChanged(true);
        host = ctl.get();
        cr = host.getContentResolver();
    }

    @After
    public void tearDown() {
        // Undoes the zone that the date test changes and the version property that the Sense 2.0
        // test sets.
        TimeZone.setDefault(zone);
        SystemProperties.set("ro.build.sense.version", "");
    }

    /**
     * Keys and values alternate, and every value becomes its string.
     */
    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        return v;
    }

    private void put(String uri, Object... kv) {
        cr.insert(Uri.parse(uri), values(kv));
    }

    /** An account with its inbox (mailbox id = account id). */
    private void account(int id, String name, int protocol) {
        put("content://mail/accounts", "_id", id, "_desc", name, "_protocol", protocol);
        put("content://mail/mailboxes", "_id", id, "_account", id, "_type", 1);
    }

    /** Mail i of account 1, subject Mi, i minutes old, unread unless given otherwise. */
    private void mail(int i, Object... kv) {
        // A smaller i means a newer mail, so a newest-first list puts M1 first; with twelve mails,
        // M12 is the oldest at 12 minutes.
        put("content://mail/messages", "_id", i, "_account", 1, "_mailboxId", 1, "_subject", "M" + i,
                "_internaldate", now - i * 60000L);
        // Extra columns are written by a second call through the addtrack URI, the same call later
        // steps use to change a mail.
        if (kv.length > 0)
            update(i, kv);
    }

    private void update(int i, Object... kv) {
        cr.update(Uri.parse("content://mail/messages/addtrack/" + i), values(kv), null, null);
    }

    private void contact(int id, String name, String email) {
        // A contact row and an e-mail data row are joined by contact_id. data1 is the address
        // column that getContactFromEmail matches on.
        put(ContactsContract.Contacts.CONTENT_URI.toString(), "_id", id, "display_name", name);
        put(ContactsContract.Data.CONTENT_URI.toString(), "contact_id", id,
                "mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", email);
    }

    private void add(int widgetId, Intent intent) throws Exception {
        host.addWidget(MailWidgetViewList.class, widgetId, intent);
        ViewGroup workspace = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        // A newly added widget is the workspace's last child, so adding a second widget moves root
        // and list to it.
        root = workspace.getChildAt(workspace.getChildCount() - 1);
        list = (ListView) ((ViewGroup) root.findViewById(R.id.maillist_view)).getChildAt(0);
        HomeScreen.settle();
    }

    private void send(Intent intent) throws InterruptedException {
        host.sendBroadcast(intent);
        // The broadcast only starts the widget's work; settle waits for that work to finish.
        HomeScreen.settle();
    }

    /** The rows as the list holds them: subject, * when unread, F when flagged. */
    private String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MailData m = (MailData) list.getAdapter().getItem(i);
            // For example, M3*F is an unread, flagged M3, and a bare M4 is read.
            b.append(i > 0 ? " " : "").append(m.mSubject).append(m.mIsUnread ? "*" : "").append(m.mFlag > 0 ? "F" : "");
        }
        return b.toString();
    }

    /** Row i's view, laid out as the home screen draws it. */
    private View row(int i) {
        // ListView creates its child views during layout, so root is measured and laid out at its
        // current size first. Only rows that fit become children.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        return list.getChildAt(i);
    }

    private String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Returns null when the view is not shown, so assertNull means hidden rather than empty.
        return t.isShown() ? t.getText().toString() : null;
    }

    private String count() {
        // The unread count is the action bar's second child.
        TextView c = (TextView) ((ViewGroup) root.findViewById(R.id.task_bar_list)).getChildAt(1);
        return c.isShown() ? c.getText().toString() : null;
    }

    @Test
    public void l1_showsTheAccountsMailsNewestFirst() throws Exception {
        account(1, "Work", 0);
        for (int i = 1; i <= 12; i++)
            mail(i, "_read", i % 4 == 0 ? 1 : 0);
        add(11, null);
        assertEquals("Work", text(root, R.id.mail_title));
        assertEquals("M1* M2* M3* M4 M5* M6* M7* M8 M9* M10* M11* M12", rows());
        assertEquals("9", count());
        assertNull(text(root, R.id.empty_msg));
        // After settling, the loading layout is gone and the mail animation is expected to rest on
        // frame 1.
        assertEquals(View.GONE, root.findViewById(R.id.loadingLayout).getVisibility());
        AnimationDrawable anim = (AnimationDrawable) ((ImageView) root.findViewById(R.id.mail_anim)).getDrawable();
        assertSame(anim.getFrame(1), anim.getCurrent());
        account(2, "Home", 0);
        // A widget added with an account in its intent shows that account. Account 2 has no mail,
        // hence the empty message.
        add(12, new Intent().putExtra("ACCOUNT_ID", 2L).putExtra("ACCOUNT_NAME", "Home"));
        assertEquals("Home", text(root, R.id.mail_title));
        assertEquals("No messages", text(root, R.id.empty_msg));
    }

    @Test
    public void l2_tapOpensTheMailLongPressGoesToTheHost() throws Exception {
        account(1, "Work", 0);
        mail(1);
        mail(2);
        add(21, null);
        // Row 1 is M2, so the open intent names message 2 and position 1, along with the where
        // clause for that account and mailbox.
        list.performItemClick(row(1), 1, 1);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content://mail/messages/2", open.getDataString());
        assertEquals(1L, open.getLongExtra("accountID", -1));
        assertEquals(1, open.getIntExtra("position", -1));
        assertEquals("_account=1 AND _del=-1 AND _mailboxId=1", open.getStringExtra("where"));
        View r = row(0);
        // A press held past the long-press timeout is expected to make the widget root give
        // long-press haptic feedback.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                r.getLeft() + 10, r.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(root).lastHapticFeedbackPerformed());
    }

    @Test
    public void l3_actionBarOpensTheMailAppAndComposes() throws Exception {
        account(1, "Work", 0);
        add(31, null);
        ActionBar bar = root.findViewById(R.id.task_bar_list);
        // The left button opens the account in the mail app, and the right one composes from the
        // same account.
        bar.getLeftButton().performClick();
        Intent app = shadowOf(host).getNextStartedActivity();
        assertEquals("content://mail/accounts/1", app.getDataString());
        assertEquals("com.htc.android.mail.MailListTab", app.getComponent().getClassName());
        bar.getRightButton().performClick();
        Intent compose = shadowOf(host).getNextStartedActivity();
        assertEquals("com.htc.android.mail.ComposeActivity", compose.getComponent().getClassName());
        assertEquals("compose", compose.getStringExtra("cmd"));
        assertEquals(1L, compose.getLongExtra("accountID", -1));
    }

    @Test
    public void l4_accountStates() throws Exception {
        // With no account the title is Mail, the left button is disabled, and the empty-message
        // tap leads to the provider list.
        add(41, null);
        ActionBar bar = root.findViewById(R.id.task_bar_list);
        assertEquals("Mail", text(root, R.id.mail_title));
        assertFalse(bar.getLeftButton().isEnabled());
        root.findViewById(R.id.empty_msg).performClick();
        assertEquals("com.htc.android.mail.ProviderListScreen",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // several accounts: the chooser, its result is shown and stored
        account(1, "Work", 0);
        account(2, "Home", 0);
        put("content://mail/messages", "_id", 9, "_account", 2, "_mailboxId", 2, "_subject", "H9");
        // accountChange makes the widget read the accounts again. With two accounts, the
        // empty-message tap now asks for a choice.
        send(new Intent(CHANGE).putExtra("accountChange", true));
        root.findViewById(R.id.empty_msg).performClick();
        Intent choose = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("AccountOption", choose.getAction());
        assertEquals("com.htc.htcmailwidgets/open", choose.getType());
        ctl.pause();
        shadowOf(host).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra("ACCOUNT_ID", 2L)
                .putExtra("ACCOUNT_NAME", "Home").putExtra("ACCOUNT_PROTOCOL", 0).putExtra("ACCOUNT_DEFAULTFOLDER", 1));
        ctl.resume();
        HomeScreen.settle();
        assertEquals("Home", text(root, R.id.mail_title));
        assertEquals("H9*", rows());
        // Removing and re-adding widget 41 with no intent still shows Home, so the choice outlives
        // the widget's view.
        host.removeWidget(41);
        add(41, null);
        assertEquals("Home", text(root, R.id.mail_title));
        assertEquals("H9*", rows());
        // the account goes: its panel; a tap then takes the one account left by itself
        cr.delete(Uri.parse("content://mail/accounts/2"), null, null);
        send(new Intent(CHANGE).putExtra("accountChange", true));
        assertEquals("The account has been deleted.", text(root, R.id.empty_msg));
        assertEquals("Mail", text(root, R.id.mail_title));
        // Only Work remains, so the tap is expected to select it without the chooser.
        root.findViewById(R.id.empty_msg).performClick();
        HomeScreen.settle();
        assertEquals("Work", text(root, R.id.mail_title));
    }

    @Test
    public void sense20ProviderScreenAnswersTheWidget() throws Exception {
        // Unlike the classic case in l4, the Sense 2.0 widget starts the provider list for a
        // result.
        SystemProperties.set("ro.build.sense.version", "3");
        add(43, null);
        root.findViewById(R.id.empty_msg).performClick();
        Intent setup = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.android.mail.ProviderListScreen", setup.getComponent().getClassName());
        assertEquals(0, setup.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else its result never comes back
    }

    @Test
    public void l5_changeListsUpdateTheRows() throws Exception {
        account(1, "Work", 4);
        for (int i = 1; i <= 4; i++)
            mail(i);
        // M1 starts read and flagged, so it shows as M1F while M2 to M4 are unread.
        update(1, "_read", 1, "_flags", 2);
        add(51, null);
        assertEquals("M1F M2* M3* M4*", rows());
        ctl.pause(); // the user changes the mails in the mail app
        update(4, "_read", 1);
        update(3, "_flags", 2);
        update(1, "_read", 0, "_flags", 0);
        cr.delete(Uri.parse("content://mail/deleteMessage/2"), null, null);
        // Two broadcasts arrive while the host is paused, and both are expected to be applied
        // after resume. M4 becomes read, M3 flagged and M2 gone, while M1 turns unread and
        // unflagged. That leaves M1 and M3 unread, a count of 2.
        host.sendBroadcast(new Intent(CHANGE).putExtra("accountId", 1L).putExtra("messageRead", new long[] {4})
                .putExtra("starMark", new long[] {3}).putExtra("messageDelete", new long[] {2}));
        host.sendBroadcast(new Intent(CHANGE).putExtra("accountId", 1L).putExtra("messageUnread", new long[] {1})
                .putExtra("starUnmark", new long[] {1}));
        ctl.resume();
        HomeScreen.settle();
        assertEquals("M1* M3*F M4", rows());
        assertEquals("2", count());
    }

    @Test
    public void l5_syncFinishMergesNewMailsInAtTheTop() throws Exception {
        account(1, "Work", 4);
        for (int i = 3; i <= 5; i++)
            mail(i);
        add(52, null);
        // Mails 1 and 2 are newer than anything shown, so the sync-finish merge must put them
        // above M3.
        mail(1);
        mail(2);
        send(new Intent("com.htc.eas.intent.all_sync_finish"));
        assertEquals("M1* M2* M3* M4* M5*", rows());
        assertEquals("5", count());
    }

    @Test
    public void l5_contactChangeRenamesTheSenders() throws Exception {
        account(1, "Work", 0);
        contact(7, "Anna", "anna@example.com");
        // When _fromEmail matches a contact, its name is expected to replace the mail's own _from.
        // Tom has no contact and keeps his.
        mail(1, "_from", "anna b", "_fromEmail", "anna@example.com");
        mail(2, "_from", "Tom", "_fromEmail", "tom@example.com");
        add(53, null);
        assertEquals("Anna", text(row(0), R.id.from));
        cr.update(ContactsContract.Contacts.CONTENT_URI, values("display_name", "Anna Berg"), "_id=7", null);
        send(new Intent("anddroid.intent.action.FAVORITE_CHANGE").putExtra("contact_id", 7L));
        assertEquals("Anna Berg", text(row(0), R.id.from));
        ctl.pause(); // renamed in the contacts app
        cr.update(ContactsContract.Contacts.CONTENT_URI, values("display_name", "Anna Lind"), "_id=7", null);
        // This broadcast is sent while the host is paused, so the rename should show only after
        // resume and settle.
        host.sendBroadcast(new Intent("anddroid.intent.action.FAVORITE_CHANGE").putExtra("contact_id", 7L));
        ctl.resume();
        HomeScreen.settle();
        assertEquals("Anna Lind", text(row(0), R.id.from));
        assertEquals("Tom", text(row(1), R.id.from));
    }

    /** A whole-hour zone in which the time t is about the given hour: far from midnight. */
    private static TimeZone zoneAt(long t, int hour) {
        // t / 3600000 % 24 is t's UTC hour h, and offset falls in -12..11. For hour 10 and h = 3,
        // (10 - 3 + 36) % 24 - 12 = 7 gives Etc/GMT-7. The Etc sign is reversed, so that zone is
        // UTC+7, and 3 + 7 = 10 o'clock.
        int offset = (hour - (int) (t / 3600000L % 24) + 36) % 24 - 12;
        return TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
    }

    @Test
    public void l5_timeChangesRedoTheDates() throws Exception {
        TimeZone.setDefault(zoneAt(now, 10));
        account(1, "Work", 0);
        // At one second old, mail 1 shows a time of day, while mail 2, a full day old, must read
        // Yesterday.
        long today = now - 1000;
        put("content://mail/messages", "_id", 1, "_account", 1, "_mailboxId", 1, "_internaldate", today);
        put("content://mail/messages", "_id", 2, "_account", 1, "_mailboxId", 1, "_internaldate", now - DAY);
        add(54, null);
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm");
        assertEquals(android.text.format.DateFormat.getTimeFormat(host).format(today), text(row(0), R.id.time));
        assertEquals("Yesterday", text(row(1), R.id.time));
        // The host's default time format comes first; setting TIME_12_24 to 24 and sending
        // TIMEFORMAT_CHANGED must turn it into HH:mm.
        Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
        send(new Intent("android.intent.action.TIMEFORMAT_CHANGED"));
        assertEquals(hm.format(today), text(row(0), R.id.time));
        // After a three-hour zone move and TIME_CHANGED, the time must be formatted in the new
        // zone, so hm moves to that zone too.
        TimeZone.setDefault(zoneAt(now, 13));
        hm.setTimeZone(TimeZone.getDefault());
        send(new Intent(Intent.ACTION_TIME_CHANGED));
        assertEquals(hm.format(today), text(row(0), R.id.time));
        // Calendar.getInstance uses the new default zone, so this is the next local midnight. One
        // second past it, mail 2 is from two days before.
        java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.setTimeInMillis(now + DAY);
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis() + 1000);
        // TIME_TICK alone is expected to refresh the labels after the date has changed.
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertNotEquals("Yesterday", text(row(1), R.id.time));
    }

    @Test
    public void rowsShowPhotoBodyMarksAndReadColours() throws Exception {
        account(1, "Work", 4);
        contact(7, "Anna", "anna@example.com");
        ContentValues photo = new ContentValues();
        photo.put("contact_id", 7);
        photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        // The path is relative to the working directory. The data row's id becomes the contact's
        // photo_id, which getSpecifiedContactInfo reads back.
        photo.put("data15", Files.readAllBytes(Paths.get("sample/anna.png")));
        long photoId = ContentUris.parseId(cr.insert(ContactsContract.Data.CONTENT_URI, photo));
        cr.update(ContactsContract.Contacts.CONTENT_URI, values("photo_id", photoId), "_id=7", null);
        // Mail 1 is unread, with an attachment, importance 2 and flag 2 on a protocol 4 account:
        // expect slots A F -, the high-priority mark and a white sender. Mail 2 is read, with
        // _messageClassInt 6, importance 0 and _mailAct 1: expect C - -, the low-priority and
        // reply marks and the read colours, and no photo since it lacks _fromEmail. Mail 3 has
        // _mailAct 2 and no body.
        mail(1, "_fromEmail", "anna@example.com", "_body", "See the sheet", "_incAttachment", 1, "_importance", 2, "_flags", 2);
        mail(2, "_read", 1, "_messageClassInt", 6, "_importance", 0, "_mailAct", 1, "_body", "Room 4");
        mail(3, "_read", 1, "_mailAct", 2);
        add(81, null);
        View r = row(0);
        assertNotNull(((ImageView) r.findViewById(R.id.from_photo)).getDrawable());
        assertEquals("See the sheet", text(r, R.id.body));
        assertEquals("A F -", MailAdapter2Test.slots(r));
        assertEquals(View.VISIBLE, r.findViewById(R.id.highpriority).getVisibility());
        assertEquals(Color.WHITE, ((TextView) r.findViewById(R.id.from)).getCurrentTextColor());
        r = row(1);
        assertEquals(View.INVISIBLE, r.findViewById(R.id.from_photo).getVisibility());
        assertEquals("C - -", MailAdapter2Test.slots(r));
        assertEquals(View.VISIBLE, r.findViewById(R.id.lowpriority).getVisibility());
        assertEquals(View.VISIBLE, r.findViewById(R.id.reply).getVisibility());
        assertEquals(0xFFC8C8C8, ((TextView) r.findViewById(R.id.from)).getCurrentTextColor());
        assertEquals(0xFFA0A0A0, ((TextView) r.findViewById(R.id.subject)).getCurrentTextColor());
        r = list.getAdapter().getView(2, null, list); // below the fold
        assertEquals(View.VISIBLE, r.findViewById(R.id.forward).getVisibility());
        // A mail with no body hides its body line entirely.
        assertEquals(View.GONE, r.findViewById(R.id.body).getVisibility());
    }

    @Test
    public void syncMergeDropsTheMailsThatWentAway() throws Exception {
        account(1, "Work", 4);
        for (int i = 2; i <= 7; i++)
            mail(i);
        add(71, null);
        cr.delete(Uri.parse("content://mail/deleteMessage/4"), null, null); // from the middle, one new on top
        mail(1, "_read", 1);
        send(new Intent("com.htc.eas.intent.all_sync_finish"));
        // The merge keeps the shown rows in order, drops M4 and puts the new, read M1 on top.
        assertEquals("M1 M2* M3* M5* M6* M7*", rows());
        cr.delete(Uri.parse("content://mail/deleteMessage/1"), null, null); // from the top
        update(3, "_read", 1);
        send(new Intent("com.htc.eas.intent.all_sync_finish"));
        // Besides dropping M1, the merge picks up M3's new read state.
        assertEquals("M2* M3 M5* M6* M7*", rows());
        cr.delete(Uri.parse("content://mail/deleteMessage/7"), null, null); // the last one
        send(new Intent("com.htc.eas.intent.all_sync_finish"));
        assertEquals("M2* M3 M5* M6*", rows());
    }

    @Test
    public void aFinishedRequeryLetsLaterSyncsAndContactChangesIn() throws Exception {
        account(1, "Work", 0);
        contact(7, "Anna", "anna@example.com");
        mail(3, "_fromEmail", "anna@example.com");
        add(72, null);
        // M2 is newer than M3, so after the merge Anna's mail is row 1.
        mail(2);
        send(new Intent("com.htc.eas.intent.all_sync_finish"));
        cr.update(ContactsContract.Contacts.CONTENT_URI, values("display_name", "Anna Berg"), "_id=7", null);
        send(new Intent("anddroid.intent.action.FAVORITE_CHANGE").putExtra("contact_id", 7L));
        assertEquals("Anna Berg", text(row(1), R.id.from));
        mail(1);
        // A CHANGE broadcast with syncFinish must still merge M1 in after the earlier sync and
        // contact requery have finished.
        send(new Intent(CHANGE).putExtra("accountId", 1L).putExtra("syncFinish", true));
        assertEquals("M1* M2* M3*", rows());
    }

    @Test
    public void l6_queriesPauseTheEasSyncAndResumeIt() throws Exception {
        account(1, "Work", 4);
        mail(1);
        add(61, null);
        StringBuilder seen = new StringBuilder();
        for (Intent i : shadowOf(host.getApplication()).getBroadcastIntents()) {
            if (i.getAction().startsWith("com.htc.eas.intent.")) {
                // The 19-character prefix com.htc.eas.intent. is cut off, leaving the action name.
                seen.append(i.getAction().substring(19)).append(' ');
                assertEquals("com.htc.htcmailwidgets", i.getStringExtra("com.htc.eas.extra.tag"));
            }
        }
        // Adding the widget is expected to send two pause/resume pairs, in turn, each tagged with
        // this package.
        assertEquals("pauseSync resumeSync pauseSync resumeSync ", seen.toString());
    }
}
