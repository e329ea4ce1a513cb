/*
 * Drives the account chooser, MailAccountOption, through Robolectric. Before each test the mail
 * provider starts empty, and rows are then added through the content resolver. With the Sense
 * version unset, the classic chooser is expected to answer at once for zero or one account and to
 * show a dialog for several. With the version set to 3, the Sense 2.0 chooser shows a list whose
 * first row is a new-account row. The last test runs the whole round trip: a list widget asks for
 * an account, the chooser answers, and the host hands the result back to the widget.
 */
package com.htc.htcmailwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.htc.home.HostActivity;
import com.htc.stubs.StandIns;
import com.htc.widget.ActionBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The account chooser, started as the widgets start it (action "AccountOption" for a result). */
@RunWith(RobolectricTestRunner.class)
public class MailAccountOptionTest {
    @Before
    public void setUp() throws Exception {
        StandIns.install(null);
    }

    @After
    public void tearDown() {
        // Sets back the version property that start(true) may have set, so each test begins with
        // the classic chooser.
        SystemProperties.set("ro.build.sense.version", "");
    }

    private static void insert(String table, Object... pairs) {
        ContentValues v = new ContentValues();
        // Column and value alternate in pairs, and every value is stored as its string, so 5
        // reaches the provider as "5".
        for (int i = 0; i < pairs.length; i += 2)
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mail/" + table), v);
    }

    private static void account(int id, String name, String provider, int protocol) {
        // Each account gets a lowercased address at example.com, default folder 1 and _del 0, so
        // getAccounts' "_del != 1" keeps it; assertAccount checks that folder 1 comes back.
        insert("accounts", "_id", id, "_desc", name, "_emailaddress", name.toLowerCase() + "@example.com",
                "_provider", provider, "_protocol", protocol, "_defaultfolder", 1, "_del", 0);
    }

    private static Intent chooserIntent() {
        return new Intent("AccountOption").setType("com.htc.htcmailwidgets/open");
    }

    private static ActivityController<MailAccountOption> start(boolean sense20) {
        // Version 3 is what getSenseVersion reports for Sense 2.0, and it switches the chooser
        // from the dialog to the list.
        if (sense20)
            SystemProperties.set("ro.build.sense.version", "3");
        return Robolectric.buildActivity(MailAccountOption.class, chooserIntent()).setup();
    }

    private static ShadowActivity result(ActivityController<MailAccountOption> c) {
        // Every path that answers is expected to finish the chooser, so the result is read only
        // once the chooser is finishing.
        assertTrue(c.get().isFinishing());
        return shadowOf(c.get());
    }

    private static void assertAccount(ShadowActivity s, long id, String name, int protocol) {
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        Intent r = s.getResultIntent();
        assertEquals(id, r.getLongExtra("ACCOUNT_ID", 0));
        assertEquals(name, r.getStringExtra("ACCOUNT_NAME"));
        assertEquals(protocol, r.getIntExtra("ACCOUNT_PROTOCOL", -1));
        assertEquals(1, r.getIntExtra("ACCOUNT_DEFAULTFOLDER", -1));
    }

    private static ListView list(ActivityController<MailAccountOption> c) {
        ShadowLooper.idleMainLooper();
        return c.get().findViewById(R.id.accountlist);
    }

    private static String row(ListView list, int position, int id) {
        TextView t = list.getChildAt(position).findViewById(id);
        // A hidden text view gives null, which lets a test tell a hidden address from an empty
        // one.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void noAccountReturnsMinus9AtOnce() {
        // With no account the chooser is expected to answer at once, with RESULT_OK and account id
        // -9 rather than RESULT_CANCELED.
        ShadowActivity s = result(start(false));
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        assertEquals(-9L, s.getResultIntent().getLongExtra("ACCOUNT_ID", 0));
    }

    @Test
    public void classicOneAccountReturnsAtOnce() {
        account(5, "Work", "Exchange", 4);
        assertAccount(result(start(false)), 5, "Work", 4);
    }

    @Test
    public void classicSeveralAccountsChosenInDialog() {
        account(1, "Work", "Exchange", 4);
        account(2, "Home", "IMAP", 0);
        ActivityController<MailAccountOption> c = start(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialog items follow getAccounts' _id order, so Work (id 1) is item 0 and Home (id 2) is
        // item 1.
        assertEquals("Home", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1); // the result as finish() hands it on, before the dialog's cancel runs
        assertAccount(result(c), 2, "Home", 0);
    }

    @Test
    public void classicBackGivesCanceled() {
        account(1, "Work", "Exchange", 4);
        account(2, "Home", "IMAP", 0);
        ActivityController<MailAccountOption> c = start(false);
        // Backing out of the dialog is expected to finish the chooser with RESULT_CANCELED once
        // the main looper has run.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, result(c).getResultCode());
    }

    @Test
    public void sense20ListsNewAccountThenNamesAndAddresses() {
        account(1, "Work", "Exchange", 4);
        account(2, "Home", "IMAP", 0);
        ListView list = list(start(true));
        // There are three rows for two accounts: the new-account row comes first and has no
        // address, then the accounts in _id order.
        assertEquals(3, list.getChildCount());
        assertEquals("New account", row(list, 0, R.id.account));
        assertNull(row(list, 0, R.id.account_address));
        assertEquals("Home", row(list, 2, R.id.account));
        assertEquals("home@example.com", row(list, 2, R.id.account_address));
    }

    @Test
    public void sense20RowReturnsItsAccount() {
        account(1, "Work", "Exchange", 4);
        account(2, "Home", "IMAP", 0);
        ActivityController<MailAccountOption> c = start(true);
        // Position 1 is Work because position 0 is the new-account row.
        shadowOf(list(c)).performItemClick(1);
        assertAccount(result(c), 1, "Work", 4);
    }

    @Test
    public void sense20NewAccountStartsMailAppForSingleProvider() {
        account(1, "Work", "Exchange", 4);
        insert("providers", "_id", 7, "_provider", "Exchange ActiveSync", "_domain", "example.com");
        insert("providers", "_id", 8, "_provider", "Mail", "_domain", "mail.example.org");
        ActivityController<MailAccountOption> c = start(true);
        // The only difference from the next test is the existing account: here it uses protocol 4
        // (Exchange ActiveSync). Only the Mail provider (id 8) is then expected to be offered, so
        // the mail app's new-account screen opens directly with that provider's name, domain and
        // id.
        shadowOf(list(c)).performItemClick(0);
        Intent i = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.android.mail.ecNewAccount", i.getComponent().getClassName());
        assertEquals("Mail", i.getStringExtra("provider"));
        assertEquals("mail.example.org", i.getStringExtra("_domain"));
        assertEquals(8L, i.getLongExtra("_providerid", 0));
        assertEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else its result never comes back
    }

    @Test
    public void sense20NewAccountShowsTheProvidersWhenThereAreSeveral() {
        account(1, "Home", "IMAP", 0);
        insert("providers", "_id", 7, "_provider", "Exchange ActiveSync", "_domain", "example.com");
        insert("providers", "_id", 8, "_provider", "Mail", "_domain", "mail.example.org");
        ActivityController<MailAccountOption> c = start(true);
        shadowOf(list(c)).performItemClick(0);
        Intent i = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // With an IMAP account and two providers, a choice remains, so the provider list screen is
        // started instead.
        assertEquals("com.htc.android.mail.ProviderListScreen", i.getComponent().getClassName());
    }

    @Test
    public void sense20ListRequeriesOnResume() {
        account(1, "Work", "Exchange", 4);
        ActivityController<MailAccountOption> c = start(true);
        // The account is added after the list was built, so only the pause and resume can make the
        // list query again, giving the new-account row plus two accounts.
        account(2, "Home", "IMAP", 0);
        c.pause().resume();
        ListView list = list(c);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Home", row(list, 2, R.id.account));
    }

    @Test
    public void chosenAccountReachesTheWidgetThatAsked() throws Exception {
        account(1, "Work", "Exchange", 4);
        account(2, "Home", "IMAP", 0);
        // Mailbox 3 is account 2's mailbox of type 1, its default folder. Message 4 sits in it
        // with _del -1, the value that the unread count also filters on.
        insert("mailboxes", "_id", 3, "_account", 2, "_name", "Inbox", "_type", 1);
        insert("messages", "_id", 4, "_account", 2, "_mailboxId", 3, "_subject", "Dinner", "_from", "Eve",
                "_internaldate", 1718271000000L, "_del", -1);
        ActivityController<HostActivity> home = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity host = home.get();
        host.addWidget(MailWidgetViewList.class, 1001, null);
        View view = ((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        HomeScreen.settle();
        ((ActionBar) view.findViewById(R.id.task_bar_list)).getLeftButton().performClick();
        // The widget's left action-bar button is expected to start the chooser for a result. The
        // same intent goes to the chooser and later to receiveResult, so the host can match the
        // answer to the request.
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        // The host stays paused while the chooser is in front and resumes after the result, as on
        // a device; item 1 below is Home.
        home.pause();
        ActivityController<MailAccountOption> c =
                Robolectric.buildActivity(MailAccountOption.class, new Intent(asked)).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(host).receiveResult(asked, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        home.resume();
        // The widget reads the chosen account's mail on worker threads, so settle runs before the
        // title and sender are checked.
        HomeScreen.settle();
        assertEquals("Home", ((TextView) view.findViewById(R.id.mail_title)).getText().toString());
        assertEquals("Eve", ((TextView) view.findViewById(R.id.from)).getText().toString());
    }
}
