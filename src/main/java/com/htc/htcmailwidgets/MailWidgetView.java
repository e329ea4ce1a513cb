/*
 * Drives a mail widget that shows one account's mails as a stack of pages the user drags through
 * vertically. The account and later changes arrive through onLayoutInflated, onActivityResult and
 * a broadcast receiver. These set bNeed* flags and post WHAT_* codes, which handleMessage turns
 * into checkAccount, startMessageQuery and updateMailStatus, while the MSG_* codes handled in
 * handleUiMessage update the views. A query result is decoded into mMailDataNew and swapped into
 * mMailData on the UI side. loadingCacheMailData then fills the ring buffer around the current
 * position. Deletes, flag changes and queries pause EAS sync through StopEASCSync and resume it a
 * few seconds later.
 */
package com.htc.htcmailwidgets;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.android.pim.eas.IEASService;
import com.htc.home.AbstractWidgetView;
import com.htc.widget.ActionBar;
import com.htc.widget.HtcAlertDialog;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/*
 * Mail widget: shows the mails of one account as a stack of pages.
 * mMailData[] is a ring buffer of CACHE_SIZE entries, indexed by (cursor position % CACHE_SIZE).
 */
@SuppressWarnings({ "deprecation" })
public class MailWidgetView extends AbstractWidgetView {
	
	private static final String LOG_TAG = "MailWidget";
	
	// Gates only the extra account log written by onActivityResult.
	private static final boolean sLOGV = true;
	
    // Read by getCustomizationData for operator-provided welcome text and icon.
    public static final String Customize_URI = "content://customization_settings/SettingTable/application_Rosie";

    public static final String ACTION_HTC_MAIL_CHANGE = "com.htc.android.mail.intent.change";
    public static final String HTC_ACTION_EAS_ACNT_REMOVED = "android.intent.action.EAS_ACCOUNT_REMOVED";
	
    // Number of ring-buffer slots. Row 85 shares slot 4 with row 4, so every read of a slot must
    // check mReady and mPosition before trusting it. loadingCacheMailData fills 40 rows on each
    // side of the current one, which together with the current row is exactly these 81 slots.
    private static int CACHE_SIZE = 81;
	
    // When true, starting a drag begins method tracing and onInterpolatorEnd stops it.
    private static boolean sPROFILE = false;
    private int contact_area_y;

    private Cursor mCursor = null;

    // Row count of the query currently shown. mCursorCountNew holds the count of a fresh query
    // until MSG_WIDGET_BIND_VIEW_IN_FIRST copies it over. deleteMail lowers it locally without a
    // requery, and checkAccount zeroes it when the account changes so the next query is handled as
    // a first load.
    private int mCursorCount = 0;
    private int mCursorCountNew = 0;

    
    // Selected account, or one of the negative states DEFAULT_NO_ACCOUNT, DELETED_ACCOUNT or
    // DELETED_ACCOUNT_ACQUIRE; most user actions do nothing while it is below zero.
    private long mAccountId = -1;
    
    // Cursor row of the mail on screen, -1 when none. Rows are sorted newest first, so row 0 is
    // the newest mail and the counter shows row + 1 of the count; mCurrentPositionNew carries the
    // row chosen by setupCursor until it is bound.
    private int mCurrentPosition = -1;
    private int mCurrentPositionNew = -1;           
    // Id of the mail on screen, saved on pause, drag and delete so the next query can find the
    // same mail again with getPosition; -1 means there is nothing to look for.
    private int mMessageId = -1;
    // Newest _internaldate seen in any query. A first row newer than this means new mail arrived,
    // and setupCursor then remembers that row instead of searching for the old mail.
    private long mFirstMessageInternaldate = 0;
    
    // Raised while a local delete (reset after 1000 ms) or flag change (reset after 700 ms) is
    // settling. While either is up and the widget is visible, mail-change broadcasts are skipped
    // entirely.
    private boolean flagDeleteMail=false, flagFlagMail=false;

    // Column indices filled by getColumnIndex from the latest query and reused for later cursors
    // of the same projection, for example in resetMailFlag.
    private int _col_id, _col_subject, _col_internaldate, _col_from;
    private int _col_fromEmail, _col_subjtype, _col_account, _col_flags, _col_read;
    
    
    private LayoutInflater mInflater;
    private View mLauncherView;
    private ContentResolver mContentResolver;
    // Loaded from the account's _askBeforeDelete column by checkDelConfirm; when true, the delete
    // button opens a confirmation dialog instead of deleting at once.
    boolean mDeleteConfirmation = false;
    private int mAccountDefaultFolderId;
    private MailUtils.Account[] mAccounts;
    private String mAccountName;
    private int mAccountProtocol;
    // Selection built by getWhere for the account's mailbox; null means no query can be made, and
    // getCursor then returns null.
    private String mWhere = null;
    // Id of the mail picked by the last delete tap; it is sent as arg1 of MSG_DELETE_MAIL.
    private int mDeleteMailId;
    private SingleInMultiOutAnimator mViewSwitcher;
    private Calendar mCalendar = Calendar.getInstance();
    private boolean is24Hour;
    
    
    private View mAnimBackground;
    private ManipulateInterpolator mInterpulator;
    // After a page animation ends, cache loading restarts 100 ms later and WHAT_FINISH_ANIMATION
    // is posted 800 ms later.
    private static final long DELAY_ANIMATION_FINISH = 800;
    private static final long DELAY_START_LOADING_CACHE_DATA_ATER_INTERPOLATOR_END = 100;
    private static final long DELAY_RESET_FLAG_MAIL_FLAG = 700;
    private static final long DELAY_RESET_DELETE_MAIL_FLAG = 1000;
    
    // Cleared at the first bind of query results, when the switcher's child animations are cleared
    // once so the first page appears without a slide.
    private boolean bFirstTimeRun = true;
    private ActionBar mActionBar;
    private View mActionBarDelegate;
    private RelativeLayout mWelcomeMail;
   
    private TextView mNoMailAccount;
    private TextView mNoMailText;
    private TextView mHintArea;
    private View mDeleteDelegate;
    private View mFlagDelegate;
    private Drawable mUnreadDrawable;
    private Drawable mMailDividerDrawable;

    private Drawable mMailPaperDrawable;
    private Drawable mMailPaperRotDrawable;

    private Drawable mMailSeparatorRightDrawable;
    private Drawable mMailSeparatorLeftDrawable;
    
    private TextView mMailBody;
    private int mOrigMailBodyHeight = -1;

    private Drawable mPhotoFrameDrawable;

    private Drawable mMailDeleteDrawable;
    private Drawable mMailDeletePressDrawable;
    private Drawable mMailFlagOffDrawable;
    private Drawable mMailFlagOnDrawable;
    private Drawable mMailReplyDrawable;
    private TextView mCurrentOfAll;
    // Unread count last given to the action bar, clamped to zero by updateActionBar; bindView
    // derives the adjusted count after a delete from it.
    private int mainUnread;
    
    // Work postponed while the widget is hidden or busy. WHAT_ON_RESUME_DELAY runs the account
    // check first, then the mail query, then the flag query. bInRefresh is true while
    // startMessageQuery runs and holds off further queries and deletes.
    private boolean bNeedRefreshAccount = false;
    private boolean bNeedRefreshMail = false;
    private boolean bNeedRefreshFlag = false;
    private boolean bInRefresh = false;
    
    // One hour in milliseconds, used as the drag animations' duration so that time alone does not
    // finish them; the drag distance is handed to the interpolator instead.
    private static final int TAP_DURATION = 3600 * 1000;
    // Deferred resume work runs 1 s after the widget resumes. A resume of EAS sync is sent 3 s
    // after stopEascSync(false), so queries close together keep sync paused in between.
    private static final long DELAY_ON_RESUME = 1000;
    private static final long DELAY_ON_RESUME_EASC_SYNC = 3000;
    
    // True while the widget is paused; background work checks it to skip or abort view updates. It
    // starts true, so nothing binds before the first resume.
    private boolean bInvisible = true;
    // Permission flag for the breakable cache fill. Scrolling, delete, flag, contact card, pause
    // and failed reads clear it, and loadingCacheMailData stops at its next check.
    private boolean bLoadingCacheData = false;
    // Set by a full sync finish that was not a delete. The next requery with a changed row count
    // then opens at row 0 instead of shifting the old position.
    private boolean bNeedJumpToFirstMail = false;
    
    // Largest |dx/dy| for a drag to count as vertical, a 45 degree cone. For example, dx 10 and dy
    // 20 give 0.5 and scroll, while dx 30 and dy 20 give 1.5 and are ignored.
    private static final float SCROLL_DEGREES_THRESHOLD = 1.0f;
    
    // bReplyMail is set once a reply activity has started, and the next resume restores the reply
    // icon. bNeedStoreAccountProperties defers storing a chosen account to checkAccount when the
    // choice arrived while hidden.
    private boolean bReplyMail = false;
    private boolean bNeedStoreAccountProperties = false;
    // While updateMailStatus applies mChangedMap, broadcasts set bNeedBuildMapAgain instead of
    // editing the list. updateMailStatus merges them at its end.
    private boolean bUnderUpdateMailStatus = false;
    private boolean bNeedBuildMapAgain = false;
    private boolean bInitialize = false;
    private boolean bTimeChanged = false;
    private boolean bLocaleChinese = false;
    // Set from MailUtils.getSenseVersion() in onLayoutInflated; when true, account selection uses
    // result-returning activities and the account option screen.
    private boolean bSense20 = false;

    // Handler on its own background HandlerThread, created once in onLayoutInflated. It closes
    // mCursor when the widget pauses, and onLayoutRemoved quits its looper.
    private PauseHandler mPauseHandler;
    
    public static final String EXTRA_HTC_MAIL_ACCOUNTID = "accountId";
    
    public static final String EXTRA_HTC_MAIL_FLAG_CHANGE = "flagChange";
    public static final String EXTRA_HTC_MAIL_ACCOUNT_CHANGE = "accountChange";
    public static final String EXTRA_HTC_MAIL_SYNC_START = "syncStart";
    public static final String EXTRA_HTC_MAIL_SYNC_FINISH = "syncFinish";
    public static final String EXTRA_HTC_MAIL_SETTING_CHANGE = "settingChange";
    
    public static final String EXTRA_HTC_MAIL_STAR_MARK = "starMark";
    public static final String EXTRA_HTC_MAIL_STAR_UNMARK = "starUnmark";
    public static final String EXTRA_HTC_MAIL_MESSAGE_READ = "messageRead";
    public static final String EXTRA_HTC_MAIL_MESSAGE_UNREAD = "messageUnread";
    public static final String EXTRA_HTC_MAIL_MESSAGE_DELETE = "messageDelete";
    public static final String EXTRA_HTC_MAIL_MESSAGE_RELOAD = "messageReload";
    
    
    /*
     * Account id states
     */
    public static final long DEFAULT_NO_ACCOUNT = -1;
    // The stored account vanished. showPanel shows the deleted notice and turns the id back into
    // DEFAULT_NO_ACCOUNT.
    public static final long DELETED_ACCOUNT = -2;
    // Set when the user confirms the deleted-account dialog or is sent to the provider list.
    // checkAccount then adopts the first account found, or falls back to DELETED_ACCOUNT when none
    // exists.
    public static final long DELETED_ACCOUNT_ACQUIRE = -3;
    // Default for a missing ACCOUNT_ID extra; being negative, it never replaces mAccountId.
    public static final long UNKNOWN_ACCOUNT = -9;
    
    /*
     *  MailWidgetView Behavior Control
     */

    public static final int WHAT_BASE = 4096;
    // Handled in handleMessage. The exception is WHAT_LAUNCH_PROVIDER_SCREEN, which is posted to
    // mUiHandler and handled in handleUiMessage.
    public static final int WHAT_START_GET_CACHE_DATA = WHAT_BASE + 1;
    public static final int WHAT_FINISH_ANIMATION = WHAT_BASE + 2;
    public static final int WHAT_ON_LONG_PRESS = WHAT_BASE + 3;
    public static final int WHAT_ON_RESUME_DELAY = WHAT_BASE + 4;
    public static final int WHAT_START_CHECK_ACCOUNT = WHAT_BASE + 5;
    public static final int WHAT_START_QUERY_MAIL = WHAT_BASE + 6;
    public static final int WHAT_START_QUERY_FLAG = WHAT_BASE + 7;
    public static final int WHAT_CLOSE_CURSOR = WHAT_BASE + 8;
    public static final int WHAT_LAUNCH_DETAIL_MAIL = WHAT_BASE + 9;
    public static final int WHAT_RESET_DELETE_MAIL_FLAG = WHAT_BASE + 10;
    public static final int WHAT_RESET_FLAG_MAIL_FLAG = WHAT_BASE + 11;
    public static final int WHAT_RESET_DELETE_MAIL_LIST_ARRY = WHAT_BASE + 12;
    public static final int MSG_ON_STOP_EASC_SYNC = WHAT_BASE + 13;
    public static final int MSG_ON_RESUME_EASC_SYNC = WHAT_BASE + 14;
    public static final int WHAT_QUERY_UNREAD_MAIL = WHAT_BASE + 15;
    public static final int WHAT_CANCEL_NOTIFY = WHAT_BASE + 16;
    public static final int WHAT_SYNC_MAIL_SETTING = WHAT_BASE + 17;
    public static final int WHAT_UPDATE_MAIL_STATUS = WHAT_BASE + 18;
    private static final int WHAT_LAUNCH_PROVIDER_SCREEN = WHAT_BASE + 19;

    // Locally deleted ids stay excluded from the query selection until 20 s pass without a new
    // delete; then WHAT_RESET_DELETE_MAIL_LIST_ARRY empties the list.
    private static final long DELAY_RESET_DELETE_MAIL_LIST_ARRY = 20000;
    
    // View-side codes posted to mUiHandler and handled in handleUiMessage.
    public static final int MSG_WIDGET_BASE = 0x2000;
    public static final int MSG_WIDGET_ON_LONG_PRESS = MSG_WIDGET_BASE + 1;
    public static final int MSG_WIDGET_SHOW_PANEL = MSG_WIDGET_BASE + 2;
    public static final int MSG_WIDGET_BIND_VIEW_IN_FIRST = MSG_WIDGET_BASE + 3;
    public static final int MSG_WIDGET_BIND_CURRENT_VIEW = MSG_WIDGET_BASE + 4;
    public static final int MSG_WIDGET_UPDATE_ACCOUNT_NAME = MSG_WIDGET_BASE + 5;
    public static final int CANCEL_SCROLL = MSG_WIDGET_BASE + 6;
    public static final int MSG_UPDATE_ACTIONBAR = MSG_WIDGET_BASE + 7;
    public static final int MSG_TIME_CHANGED = MSG_WIDGET_BASE + 8;
    public static final int MSG_BIND_VIEW_AFTER_UPDATE_STATUS = MSG_WIDGET_BASE + 9;
    public static final int MSG_BIND_VIEW_AFTER_DELETE_MAIL = MSG_WIDGET_BASE + 10;
    public static final int MSG_RESET_REPLY_FLAG = MSG_WIDGET_BASE + 11;
    public static final int MSG_WIDGET_SHOW_PROGRESS = MSG_WIDGET_BASE + 12;
    public static final int MSG_WIDGET_HIDE_PROGRESS = MSG_WIDGET_BASE + 13;
    public static final int MSG_WIDGET_STOP_PROGRESS = MSG_WIDGET_BASE + 14;
    
    // Codes for DeleteHandler and PauseHandler, kept in their own ranges.
    public static final int MSG_DELETE_HANDLER_BASE = 0x3000;
    public static final int MSG_DELETE_MAIL = MSG_DELETE_HANDLER_BASE + 1;
    public static final int MSG_PAUSE_HANDLER_BASE = 0x4000;
    public static final int MSG_PAUSE_WIDGET = MSG_PAUSE_HANDLER_BASE + 1;

    private StopEASCSync mStopSync;
    // Mirrors the last stopEascSync argument. It is true after a pause request, so callers pass
    // false once their query or update is done.
    private boolean bIsESAStop = false;
	
    private DeleteHandler mDeleteHandler;
    
    private View.OnClickListener mOnDeleteListener;
    private View.OnClickListener mOnSetFlagListener;
    
    // Ids deleted from the widget; getWhere excludes each one, so a requery does not bring a mail
    // back before the provider has removed it.
    private ArrayList<Integer> mDeleteMailArrayList;
    
    private static final long CANCEL_VELOCITY_Y = 80;          // 80 unit / 45 degrees
    
   
	private MailData []mMailData = null;
	// Scratch buffer filled by setupCursor. MSG_WIDGET_BIND_VIEW_IN_FIRST swaps the two arrays, so
	// the previously shown array becomes the next scratch buffer.
	private MailData []mMailDataNew = null;

	// Shared empty entry with mPosition -1. It stands in as a neighbour when the adjacent row is
	// not cached, and a drag then binds the current slot instead if that slot is ready.
	private MailData mBlank = new MailData();
	private MailData mPrev = new MailData();
	private MailData mPrevNew = new MailData();
	private MailData mNext = new MailData();
	private MailData mNextNew = new MailData();
	// Entry bound to the welcome card when no account is selected; showPanel fills it.
	private MailData mWelcome = new MailData();

	// inAnimation spans from the start of a drag page switch until the interpolator ends,
	// mInManipulation only until the finger lifts. mInNext is -1 when moving to the next, older
	// mail, 1 when moving to the previous one and 0 otherwise. mIO selects the animation row: 0
	// for next, 1 for previous.
	private boolean inAnimation = false;
    private boolean mInManipulation = false;
    private boolean mIsFling = false;
    private int mInNext = 0;
    private short mIO = -1;
    
    private GestureDetector mGestureDector;
    
    // Row 0 holds the out/in pair for going to the next mail and row 1 the pair for the previous
    // one; all four share mInterpulator.
    private Animation mAnimations[][] = new Animation[2][2];
    
    // Runs when the drag interpolator completes. If a page switch was animating, it settles the
    // background, zeroes the remaining animation time and schedules cache loading around the new
    // position.
    private ManipulateInterpolator.InterpolatorListener mListener = new ManipulateInterpolator.InterpolatorListener() {

        @Override
        public void onInterpolatorEnd() {

            if (!inAnimation) {
                Log.w(LOG_TAG, "onInterpolatorEnd: not in Animation...");
            	mHostActivity.enableScroll(true);
            } else {
                inAnimation = false;
                // On the last mail the background page is hidden, since no further mail follows
                // it.
                mAnimBackground.setVisibility(mCurrentPosition == mCursorCount - 1 ? View.INVISIBLE : View.VISIBLE);

                mHostActivity.enableScroll(true);                
                for (int i = 0; i < mAnimations[mIO].length; ++i) {                    
                    // Zero remaining time makes the running animations jump to their end state.
                    mAnimations[mIO][i].scaleCurrentDuration(0);
                }
                if (sPROFILE) {
                    Debug.stopMethodTracing();
                }
                
                // Cache loading for the new position starts 100 ms later; any pending finish
                // marker is replaced by one 800 ms out.
                mHandler.sendEmptyMessageDelayed(WHAT_START_GET_CACHE_DATA, DELAY_START_LOADING_CACHE_DATA_ATER_INTERPOLATOR_END);
                mHandler.removeMessages(WHAT_FINISH_ANIMATION);
                mHandler.sendEmptyMessageDelayed(WHAT_FINISH_ANIMATION, DELAY_ANIMATION_FINISH);
            
            }           
        }
    };
    
	// Child views forward long presses to the host activity as if the widget root had been
	// long-pressed.
	private View.OnLongClickListener mOnLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			return emulateLongClickOnLauncher();
		}

	};
    
    // Casts the host activity to View.OnLongClickListener and passes it the widget root view;
    // returns false when either one is missing.
    private boolean emulateLongClickOnLauncher() {
    	if (mLauncherView != null && mHostActivity != null) {
			return ((View.OnLongClickListener) mHostActivity).onLongClick(mLauncherView);
		} else {
			return false;
		}
    }
    
	// The confirmation dialog and its window are kept while shown so a pause can dismiss it; a
	// non-null mWidgetHwnd marks the dialog as open.
	private HtcAlertDialog mDeleteDlg = null;
	private Window mWidgetHwnd = null;

	// One cached mail. mPosition is the cursor row it was read from, and mReady is true once every
	// field was read; a slot counts as cached for row p only if it is ready and its mPosition
	// equals p.
	private class MailData {

		public int mId = -1;
		public long mAccountId = -1;
		public String mFrom = "";
		public String mFromEmail = "";
		public long mDate = 0;
		public CharSequence mDateString = "";
		public String mAccountName = "";
		public String mSubject = "";
		public String mBody = "";
		public boolean mIsUnread = false;
		/**
		 * Raw _flags value of the row; markFlag and updateMailStatus only ever write 0 or 2.
		 * mContactId is -1 when the sender is not a contact.
		 */
		public int mFlag = 0;
		public int mContactId = -1;
		public Uri mPhotoUri = null;
		public long mInternaldate = -1;	
		public Bitmap mPhoto;		
		public int mPosition = -1;
		public boolean mReady = false;		
	}
	
	// True when the last query returned rows. With no rows counted, showPanel shows the
	// empty-mailbox text only when this is false and shows progress otherwise.
	private boolean bHasMail = false;
	
	// for current mail
	
    private long mMessageInternaldate = 0;	
	// Pending per-message status changes, one MailStatus per message id. buildChangedMap merges
	// them from broadcasts and updateMailStatus applies them to the cache.
	private ArrayList<MailStatus> mChangedMap = new ArrayList<MailStatus>();

	// Turns mail-provider, account, sync, contact, time and new-mail broadcasts into refresh flags
	// and handler messages. Work is posted at once only when the widget is visible and not
	// refreshing; otherwise the flags wait for WHAT_ON_RESUME_DELAY.
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();

            if (action.equals(ACTION_HTC_MAIL_CHANGE)) {
            	boolean accountChanged = intent.getBooleanExtra(EXTRA_HTC_MAIL_ACCOUNT_CHANGE, false);
            	boolean syncStarted = intent.getBooleanExtra(EXTRA_HTC_MAIL_SYNC_START, false);
            	boolean syncFinished = intent.getBooleanExtra(EXTRA_HTC_MAIL_SYNC_FINISH, false);
            	boolean settingChanged = intent.getBooleanExtra(EXTRA_HTC_MAIL_SETTING_CHANGE, false);
            	long accountid = intent.getLongExtra(EXTRA_HTC_MAIL_ACCOUNTID, -1);
            	
            	// The per-message change lists are kept in fields for buildChangedMap; a missing
            	// extra leaves the field null.
            	mStarMarkedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_STAR_MARK);
            	mStarUnMarkedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_STAR_UNMARK);
            	mMailReadList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_READ);
            	mMailUnreadList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_UNREAD);
            	mMailDeletedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_DELETE);
            	mMailReloadedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_RELOAD);
            	
            	Log.d(LOG_TAG, "BroadcastReceiver:  EXTRA_HTC_MAIL_FLAG_CHANGE: " +
            			accountChanged + ", " + syncStarted + ", " + syncFinished);
            			
            	
            	// While visible and a local delete or flag change is settling, the whole broadcast
            	// is skipped, although the lists above were already stored.
            	if (!bInvisible && (flagDeleteMail || flagFlagMail)) {
					Log.d(LOG_TAG, "BroadcastReceiver:  EXTRA_HTC_MAIL_FLAG_CHANGE: Not Hidden --> Quit...");
				} else if (accountChanged) {
					// An account change clears the deleted state so checkAccount can adopt a new
					// account.
					if (mAccountId == DELETED_ACCOUNT) {
						mAccountId = DEFAULT_NO_ACCOUNT;
					}
					bNeedRefreshAccount = true;
					if (!bInvisible && !bInRefresh) {
						if (mHandler.hasMessages(WHAT_START_CHECK_ACCOUNT)) {
							mHandler.removeMessages(WHAT_START_CHECK_ACCOUNT);
						}
						mHandler.sendEmptyMessage(WHAT_START_CHECK_ACCOUNT);
					}
				} else if ((mStarMarkedList != null && mStarMarkedList.length > 0)
						|| (mStarUnMarkedList != null && mStarUnMarkedList.length > 0)
						|| (mMailReadList != null && mMailReadList.length > 0)
						|| (mMailUnreadList != null && mMailUnreadList.length > 0)
						|| (mMailDeletedList != null && mMailDeletedList.length > 0)
						|| (mMailReloadedList != null && mMailReloadedList.length > 0)) {
					// An accountid of -1 means the broadcast named no account, and it is applied
					// to the current one.
					if (accountid == -1 || accountid == mAccountId) {
						if (mMailReloadedList != null && mMailReloadedList.length > 0) {
							bNeedReloadedFlag = true;
						}
						bNeedMailChange = true;
						bNeedRefreshMail = true;
						// updateMailStatus is using the map, so the merge is deferred to its end.
						if (!bUnderUpdateMailStatus) {
							buildChangedMap();
						} else {
							bNeedBuildMapAgain = true;
						}
					}
				} else if (settingChanged) {
					if (mHandler.hasMessages(WHAT_SYNC_MAIL_SETTING)) {
						mHandler.removeMessages(WHAT_SYNC_MAIL_SETTING);
					}
					mHandler.sendEmptyMessage(WHAT_SYNC_MAIL_SETTING);
				} else if (syncFinished) {
					if (mAccountProtocol != 4) {
						bNeedRefreshMail = true;
						if (!bInvisible && !bInRefresh && !bInDeleteMail) {
							if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
								mHandler.removeMessages(WHAT_START_QUERY_MAIL);
							}
							mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
						}
					}
				}
				
            } else if (action.equals(HTC_ACTION_EAS_ACNT_REMOVED)) {
				Log.e(LOG_TAG, "Action received: " + HTC_ACTION_EAS_ACNT_REMOVED);
				bNeedRefreshAccount = true;
				if (!bInvisible && !bInRefresh) {
					if (mHandler.hasMessages(WHAT_START_CHECK_ACCOUNT)) {
						mHandler.removeMessages(WHAT_START_CHECK_ACCOUNT);
					}
					mHandler.sendEmptyMessage(WHAT_START_CHECK_ACCOUNT);
				}

            } else if (action.equals("com.htc.eas.intent.all_sync_start")) {
            	
            	Log.d(LOG_TAG, "BroadcastReceiver:  EASManager.INTENT_ALL_SYNC_START... ");

            } else if (action.equals("com.htc.eas.intent.all_sync_finish")) {
            	
            	boolean deleteMailFinished = intent.getBooleanExtra("com.htc.eas.intent.delete_mail_finish", false);
            	Log.d(LOG_TAG, "BroadcastReceiver:  EASManager.INTENT_ALL_SYNC_FINISH, delete flag:" +
            			deleteMailFinished);
            	
            	// A sync that only finished deleting mail keeps the current position; any other
            	// full sync requeries and jumps to the newest mail.
            	if (deleteMailFinished) {
            		bNeedJumpToFirstMail = false;
            	} else {
            		bNeedJumpToFirstMail = true;
                	bNeedRefreshMail = true;
                	if (!bInvisible && !bInRefresh && !bInDeleteMail) {
    					if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
    						mHandler.removeMessages(WHAT_START_QUERY_MAIL);
    					}
    					mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
    				}
            	}

            } else if (action.equals("anddroid.intent.action.CONTACTS_CHANGE") || 
            		action.equals("anddroid.intent.action.FAVORITE_CHANGE")) {
            	
            	if (action.equals("anddroid.intent.action.CONTACTS_CHANGE")) {
            		Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_CONTACTS_CHANGE... ");
				} else {
					Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_FAVORITE_CHANGE... ");
				}
            	bNeedRefreshMail = true;
            	if (!bInvisible && !bInRefresh && !bInDeleteMail) {
					if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
						mHandler.removeMessages(WHAT_START_QUERY_MAIL);
					}
					mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
				}

            } else if (action.equals("android.intent.action.TIME_SET") || action.equals("android.intent.action.TIMEFORMAT_CHANGED")) {      
            	
            	if (action.equals("android.intent.action.TIME_SET")) {
					Log.e(LOG_TAG, "Action received: android.intent.action.TIME_SET");
				} else {
					Log.e(LOG_TAG, "Action received: android.intent.action.TIMEFORMAT_CHANGED");
				}
            	
            	// A hidden widget defers the date reformat to the next resume through
            	// bTimeChanged.
            	if (!bInvisible) {
            		setDateTimeString();
            	} else {
            		bTimeChanged = true;
            	}
            	
            } else if (action.equals("android.mail.notification.NotifyNewMail")) {
            	Log.d(LOG_TAG, "onReceive >NotifyNewMail>" + isVisibile);
            	// A new-mail notification arriving while the widget is shown asks the mail service
            	// to cancel it for this account.
            	if(isVisibile){
            		Intent i = new Intent();
            		i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
            		i.setAction("com.htc.android.mail.intent.action.ACTION_CANCEL_NOTIFIY");
            		i.putExtra("AccountId", mAccountId);
            		mResContext.startService(i);
            		
            	}
            		
            }
        }
    };
	private long[] mStarMarkedList = null;
	private long[] mStarUnMarkedList = null;
	private long[] mMailReadList = null;
	private long[] mMailUnreadList = null;
	private long[] mMailDeletedList = null;
	private long[] mMailReloadedList = null;
    private boolean bEmptyNeedRefreshMail = false;

    private boolean bNeedReloadedFlag = false;
    private boolean bNeedMailChange = false;
	enum State { EN_NOCHANGE, EN_TRUE, EN_FALSE};
	
	private class MailStatus {
		
		long messageId_ = -1;
		State marked_ = State.EN_NOCHANGE;
		State unread_ = State.EN_NOCHANGE;
		State deleted_ = State.EN_NOCHANGE;
		State reloaded_ = State.EN_NOCHANGE;
	}
    
    private boolean isVisibile = false;
    private CancelNotifyRoutine cancelTask = null;
    private Timer mTimer= null;
    
    // Reloads the cache around the current mail with a fresh cursor when resuming on a row other
    // than the first. The non-breakable mode keeps going even while bLoadingCacheData is false.
    private void resumeOnDelay() {
    	Log.d(LOG_TAG, "resumeOnDelay>");
    	if (mAccountId >= 0
				&& mCursorCount > 0) {

	    	Cursor c = getCursor();
	    	if (c != null)
    		{
    			loadingCacheMailData(c, false);
    		}
		}
    }
    // Opens a new cursor and runs a breakable cache fill that stops as soon as bLoadingCacheData
    // is cleared. With no cursor, because mWhere is null, it just drops the loading flag.
    private void startCacheData() {

    	Log.d(LOG_TAG, "startCacheData>");

    	Cursor c = getCursor();
    	if (c == null)
		{
    		bLoadingCacheData = false;
		}
    	else
		{
    		loadingCacheMailData(c, true);
		}
    }    
    // Counts the account's unread mails and posts the count to the action bar; a negative result
    // leaves the bar unchanged.
    private void queryUnreadMail() {

    	int unread = MailUtils.getUnreadMail(mResContext, mAccountId);
    	if (unread >= 0) {
			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, unread, 0));
		}
    }
    
	@Override
	public int getLayoutResource() {
		return R.layout.mail_widget_xl;
	}


	@Override
	public int getSpanX() {
		return 4;
	}


	@Override
	public int getSpanY() {
		return 4;
	}

	public int getNotifyType() {
		return 20;
	}
    
	// Besides the base class's resume and pause codes, dispatches every WHAT_* code posted to
	// mHandler. Most cases hand off to a helper, so the order of work is set by the message queue.
	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
		
		switch (msg.what) {
		case 1: // widget resumed
			Log.d(LOG_TAG, "handleMessage: WHAT_ON_RESUME, notify");
			bInvisible = false;
			// Only the first resume triggers the account check and the progress indicator; later
			// resumes rely on the delayed check.
			if (!bInitialize) {
				bInitialize = true;	
				if (mHandler.hasMessages(WHAT_START_CHECK_ACCOUNT)) {
					mHandler.removeMessages(WHAT_START_CHECK_ACCOUNT);
				}
				mHandler.sendEmptyMessage(WHAT_START_CHECK_ACCOUNT);
				mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PROGRESS);
			}
			mHandler.sendEmptyMessageDelayed(WHAT_ON_RESUME_DELAY, DELAY_ON_RESUME);
			isVisibile = true;
			// The notification cancel is sent 3 s after resume, and only if the widget is still
			// visible by then.
			mHandler.sendEmptyMessageDelayed(WHAT_CANCEL_NOTIFY, 3000);
			if (bTimeChanged) {
				
				mUiHandler.sendEmptyMessageDelayed(MSG_TIME_CHANGED, 1000);
			}
			if (bNeedMailChange) {
				mHandler.sendEmptyMessage(WHAT_UPDATE_MAIL_STATUS);
			}
			if (bReplyMail) {
				mUiHandler.sendEmptyMessage(MSG_RESET_REPLY_FLAG);
			} 
			// With bSense20 and no account, the welcome panel is redrawn on every resume.
			if (bSense20 && mAccountId == DEFAULT_NO_ACCOUNT) {
				if (mUiHandler.hasMessages(MSG_WIDGET_SHOW_PANEL)) {
					mUiHandler.removeMessages(MSG_WIDGET_SHOW_PANEL);
				}
				mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
			}
			break;
		case 2: // widget paused
			isVisibile = false;
			Log.d(LOG_TAG, "handleMessage : WHAT_ON_PAUSE (b): bNeedRefreshAccount = " + bNeedRefreshAccount + ", bInRefresh = " + bInRefresh);
			if (bInRefresh) {
				bNeedRefreshMail = true;
				bInRefresh = false;
			}
			bInvisible = true;
			bLoadingCacheData = false;
			// The shown mail's id and date are saved so the next query can return to it; both
			// become -1 when no valid row is shown.
			mMessageId = mCursorCount <= 0 || (mCurrentPosition) < 0 || (mCurrentPosition) >= mCursorCount ? -1
					: mMailData[mCurrentPosition % CACHE_SIZE].mId;
			mMessageInternaldate = mCursorCount <= 0 || (mCurrentPosition) < 0 || (mCurrentPosition) >= mCursorCount ? -1
					: mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;
			mHandler.removeMessages(WHAT_START_GET_CACHE_DATA);

			mHandler.removeMessages(MSG_ON_RESUME_EASC_SYNC);
			mHandler.removeMessages(MSG_ON_STOP_EASC_SYNC);
			// Pausing drops any delayed stop or resume and resumes EAS sync at once.
			mHandler.sendEmptyMessage(MSG_ON_RESUME_EASC_SYNC);
			mHandler.removeMessages(WHAT_ON_RESUME_DELAY);
			
			mUiHandler.sendEmptyMessage(MSG_WIDGET_HIDE_PROGRESS);
			mHostActivity.enableScroll(true);
			if (inAnimation) {
				cancelScroll();
			}

			
			// suspend animation
			for (int i = 0; i < mAnimations.length; ++i) {
				for (int j = 0; j < mAnimations[i].length; ++j) {
					mAnimations[i][j].scaleCurrentDuration(0);
				}
			}
			
            mHandler.removeMessages(WHAT_CLOSE_CURSOR);
			break;
		case WHAT_START_GET_CACHE_DATA:
			Log.d(LOG_TAG, "handleMessage: WHAT_START_GET_CACHE_DATA: bLoadingCacheData = " + bLoadingCacheData);
			// Collapses duplicate requests into one fill, opens the breakable fill and drops a
			// pending cursor close, since startCacheData opens its own cursor.
			mHandler.removeMessages(WHAT_START_GET_CACHE_DATA);
			bLoadingCacheData = true;
			mHandler.removeMessages(WHAT_CLOSE_CURSOR);
			startCacheData();
			break;
		case WHAT_FINISH_ANIMATION:
			Log.d(LOG_TAG, "handleMessage: WHAT_FINISH_ANIMATION");
			break;
		case WHAT_ON_LONG_PRESS:
			Log.d(LOG_TAG, "handleMessage: WHAT_ON_LONG_PRESS");
			mUiHandler.sendEmptyMessage(MSG_WIDGET_ON_LONG_PRESS);
			break;
		case WHAT_ON_RESUME_DELAY:
			Log.d(LOG_TAG, "handleMessage: WHAT_ON_RESUME_DELAY a>");
			// Only one kind of deferred work runs per resume, in this order. With nothing pending,
			// a row other than 0 reloads the cache, and row 0 just redraws the panel.
			if (isVisibile) {
				if (bNeedRefreshAccount) {
					if (mHandler.hasMessages(WHAT_START_CHECK_ACCOUNT)) {
						mHandler.removeMessages(WHAT_START_CHECK_ACCOUNT);
					}
					mHandler.sendEmptyMessage(WHAT_START_CHECK_ACCOUNT);
				} else if (bNeedRefreshMail && !bInRefresh) {
					if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
						mHandler.removeMessages(WHAT_START_QUERY_MAIL);
					}
					mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
				} else if (bNeedRefreshFlag && !bInRefresh) {
					mHandler.sendEmptyMessage(WHAT_START_QUERY_FLAG);
				} else if (mCurrentPosition != 0) {
					resumeOnDelay();
				} else {
					if (mUiHandler.hasMessages(MSG_WIDGET_SHOW_PANEL)) {
						mUiHandler.removeMessages(MSG_WIDGET_SHOW_PANEL);
					}
					mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
				}
			}
			break;
		case WHAT_RESET_FLAG_MAIL_FLAG:
			Log.d(LOG_TAG, "handleMessage: WHAT_RESET_FLAG_MAIL_FLAG");
			flagFlagMail = false;
			break;
		case WHAT_START_CHECK_ACCOUNT:
			Log.d(LOG_TAG, "handleMessage: WHAT_START_CHECK_ACCOUNT");
			bLoadingCacheData = false;
			checkAccount();
			break;
		case WHAT_START_QUERY_MAIL:
			Log.d(LOG_TAG, "handleMessage: WHAT_START_QUERY_MAIL");
			bLoadingCacheData = false;
			bNeedRefreshFlag = false;
			if (bNeedRefreshMail) {
				startMessageQuery();
			}
			break;
		case WHAT_START_QUERY_FLAG:
			Log.d(LOG_TAG, "handleMessage: WHAT_START_QUERY_FLAG");
			bNeedRefreshFlag = false;
			// The flag re-read opens its own cursor, and resetMailFlag closes it.
			if (mAccountProtocol == 4) {
				resetMailFlag(getCursor());
			}
			break;
		case WHAT_CLOSE_CURSOR:
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
			break;
		case WHAT_LAUNCH_DETAIL_MAIL:		
			Log.d(LOG_TAG, "handleMessage: ");
		
			// Ignored during a page animation or when nothing is shown.
			if (mCursorCount > 0 && mCurrentPosition >= 0 && !inAnimation) {			
				launchDetail(mMailData[mCurrentPosition % CACHE_SIZE].mId, null,
						mAccountProtocol == 4);
			}
			
			break;
		case WHAT_RESET_DELETE_MAIL_FLAG:
			Log.d(LOG_TAG, "handleMessage: WHAT_RESET_DELETE_MAIL_FLAG");
			flagDeleteMail = false;
			break;
		case WHAT_RESET_DELETE_MAIL_LIST_ARRY:
			// Lets locally deleted ids back into later selections after 20 s without a new delete.
			mDeleteMailArrayList.clear();
			break;
		case MSG_ON_STOP_EASC_SYNC:
			
			Log.d(LOG_TAG, "handleMessage: MSG_ON_STOP_EASC_SYNC");		
			mStopSync.forceStop();
			break;
		case MSG_ON_RESUME_EASC_SYNC:
			
			Log.d(LOG_TAG, "handleMessage: MSG_ON_RESUME_EASC_SYNC");
			mStopSync.forceResume();
			break;
		case WHAT_QUERY_UNREAD_MAIL:
			
			Log.d(LOG_TAG, "handleMessage: WHAT_QUERY_UNREAD_MAIL");
			queryUnreadMail();
			break;
		case WHAT_CANCEL_NOTIFY:
		{
			Log.d(LOG_TAG, "WHAT_CANCEL_NOTIFY>" +isVisibile);
	    	if(isVisibile){
	    		Intent i = new Intent();
	    		i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
	    		i.setAction("com.htc.android.mail.intent.action.ACTION_CANCEL_NOTIFIY");
	    		i.putExtra("AccountId", mAccountId);
	    		Log.d(LOG_TAG, "CancelNotifyRoutine>" + mAccountId);
	    		mResContext.startService(i);
	    		
	    	}		
		}
			break;
		case WHAT_SYNC_MAIL_SETTING:

			Log.d(LOG_TAG, "handleMessage: WHAT_SYNC_MAIL_SETTING");
			mDeleteConfirmation = checkDelConfirm();
			break;
		case WHAT_UPDATE_MAIL_STATUS:
			
			Log.d(LOG_TAG, "handleMessage: WHAT_UPDATE_MAIL_STATUS");
			bUnderUpdateMailStatus = true;
			updateMailStatus();
			break;
		default:
			break;
		}
	}
    
	// Applies view changes for the MSG_* codes posted to mUiHandler, plus
	// WHAT_LAUNCH_PROVIDER_SCREEN.
	@Override
	public void handleUiMessage(Message msg) {
		
		super.handleUiMessage(msg);
		
		switch (msg.what) {
		case MSG_WIDGET_ON_LONG_PRESS:
			Log.d(LOG_TAG, "handleUiMessage: MSG_WIDGET_ON_LONG_PRESS");			
			emulateLongClickOnLauncher();
			break;
		case MSG_WIDGET_BIND_VIEW_IN_FIRST:
			Log.d(LOG_TAG, "handleUiMessage: MSG_WIDGET_BIND_VIEW_IN_FIRST");
			hideLoadMessage();
			
			// Publishes the result of setupCursor. Count and row come from the *New fields and the
			// two cache arrays swap, so the freshly read buffer becomes live and the old one is
			// reused by the next query.
			mCursorCount = mCursorCountNew;
			mCurrentPosition = mCurrentPositionNew;

			
			MailData[] shown = mMailData;
			mMailData = mMailDataNew;
			mMailDataNew = shown;
			mNext = mNextNew;
			mPrev = mPrevNew;
			showPanel();

			mCurrentOfAll.setText((mCurrentPosition + 1) + " / " + mCursorCount);
			
			if (bFirstTimeRun) {
				bFirstTimeRun  = false;
				mViewSwitcher.clearAllChildAnimation();
			}
			
			// On the last mail the second page is hidden, because nothing follows it.
			if (mCurrentPosition == mCursorCount - 1) {
				mViewSwitcher.clearAllChildAnimation();
				mViewSwitcher.getCurrentView().setVisibility(View.VISIBLE);
				mViewSwitcher.getNextView().setVisibility(View.INVISIBLE);
			}
			mAnimBackground.setVisibility((mCurrentPosition == mCursorCount - 1) ? View.INVISIBLE : View.VISIBLE);
			
			mMessageId = mMailData[mCurrentPosition % CACHE_SIZE].mId;
			mMessageInternaldate = mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;			
			bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());
						
			// Loading cache mail data
			mHandler.sendEmptyMessage(WHAT_CLOSE_CURSOR);
			mHandler.sendEmptyMessage(WHAT_START_GET_CACHE_DATA);
			// A refresh forced by DeleteHandler ends the delete state once its result is bound.
			if (bEmptyNeedRefreshMail) {
				bEmptyNeedRefreshMail = false;
				bInDeleteMail = false;
								
			}
			if (bNeedRefreshMail) {
				bNeedRefreshMail = false;
			}
			break;
		case MSG_WIDGET_BIND_CURRENT_VIEW:
			Log.d(LOG_TAG, "handleUiMessage: MSG_WIDGET_BIND_CURRENT_VIEW");
			if (!bInvisible) {
				bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());							
			}
			break;
		case MSG_WIDGET_UPDATE_ACCOUNT_NAME:
			if (!bInvisible) {
				((TextView) mViewSwitcher.getCurrentView().findViewById(R.id.account_text)).setText(mAccountName);
				((TextView) mViewSwitcher.getNextView().findViewById(R.id.account_text)).setText(mAccountName);				
			}
			break;
		case MSG_BIND_VIEW_AFTER_DELETE_MAIL:
		{	
			// Restores the resting delete icon before rebinding the page left after a delete.
			setMailStatus(false);
			bindView();
		}
			break;
		case MSG_BIND_VIEW_AFTER_UPDATE_STATUS:
			Log.d(LOG_TAG, "handleUiMessage: MSG_BIND_VIEW_AFTER_UPDATE_STATUS");
			if (mCurrentPosition >= 0) {
				bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());
			}
			break;
		case MSG_RESET_REPLY_FLAG:
			// The reply icon is shown pressed while the reply activity runs; this puts both pages
			// back to the resting icon.
			bReplyMail = false;
			if (mViewSwitcher != null) {
				((ImageView) mViewSwitcher.getCurrentView().findViewById(R.id.mail_flag)).setImageDrawable(mMailFlagOffDrawable);
				((ImageView) mViewSwitcher.getNextView().findViewById(R.id.mail_flag)).setImageDrawable(mMailFlagOffDrawable);
			}
			break;
		case MSG_TIME_CHANGED:
			setDateTimeString();
			bTimeChanged = false;
			break;
		case MSG_UPDATE_ACTIONBAR:
			updateActionBar(msg.arg1);
			break;
		case CANCEL_SCROLL:
			if (!bInvisible) {
				Log.d(LOG_TAG, "handleUiMessage: CANCEL_SCROLL");
				mViewSwitcher.clearAllChildAnimation();
				mCurrentOfAll.setText((mCurrentPosition + 1) + " / " + mCursorCount);
				bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());
			}
			break;
		case MSG_WIDGET_HIDE_PROGRESS:
			hideLoadMessage();
			break;
		case MSG_WIDGET_SHOW_PROGRESS:
			showLoadMessages();
			break;
		case MSG_WIDGET_SHOW_PANEL:
			Log.d(LOG_TAG, "handleUiMessage: MSG_WIDGET_SHOW_PANEL");
			hideLoadMessage();
			showPanel();
			break;
		case MSG_WIDGET_STOP_PROGRESS:
			stopLoadMessages();
			break;
		case WHAT_LAUNCH_PROVIDER_SCREEN:
			launchProviderListScreen();
			break;
		default:
			break;
		}
	}
	    
    // Merges the six broadcast lists into mChangedMap, one MailStatus per message id. An id
    // already in the map takes the list's value directly, and ids not in the cache also take the
    // list's value. A first entry for a cached mail records the opposite of its cached state: for
    // marked or unmarked ids, flag 0 gives EN_TRUE and any other flag EN_FALSE; for read or unread
    // ids, a cached unread mail gives EN_FALSE, otherwise EN_TRUE. Deleted and reloaded ids always
    // get EN_TRUE.
    private void buildChangedMap() {
    	
    	int index = -1, mailIndex = -1;
    	if (mStarMarkedList != null) {
           	for (int i = 0; i < mStarMarkedList.length; ++i) {
        		index = findChangedMailStatus(mStarMarkedList[i]);
        		mailIndex = findMailDataIndex(mStarMarkedList[i]);        		
        		if (mailIndex >= 0) {      
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status = new MailStatus();
        				status.messageId_ = mStarMarkedList[i];
        				if (mMailData[mailIndex].mFlag == 0) {
        					
        					status.marked_ = State.EN_TRUE;
        				} else {
        					status.marked_ = State.EN_FALSE;
        				}
        				mChangedMap.add(status);
					} else {
						status = mChangedMap.get(index);
						status.marked_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        			Log.e(LOG_TAG, "message id:" + mStarMarkedList[i] + 
        					", original flag status:" + mMailData[mailIndex].mFlag + ", current status:" + status.marked_);
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mStarMarkedList[i];
        				status.marked_ = State.EN_TRUE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.marked_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}
    	if (mStarUnMarkedList != null) {
           	for (int i = 0; i < mStarUnMarkedList.length; ++i) {
        		index = findChangedMailStatus(mStarUnMarkedList[i]);
        		mailIndex = findMailDataIndex(mStarUnMarkedList[i]);        		
        		if (mailIndex >= 0) {      
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status= new MailStatus();
        				status.messageId_ = mStarUnMarkedList[i];
        				if (mMailData[mailIndex].mFlag == 0) {
        					
        					status.marked_ = State.EN_TRUE;
        				} else {
        					status.marked_ = State.EN_FALSE;
        				}
        				mChangedMap.add(status);
					} else {
						status = mChangedMap.get(index);
						status.marked_ = State.EN_FALSE;
						mChangedMap.set(index, status);
					}
        			Log.e(LOG_TAG, "message id:" + mStarUnMarkedList[i] + 
        					", original flag status:" + mMailData[mailIndex].mFlag + ", current status:" + status.marked_);
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mStarUnMarkedList[i];
        				status.marked_ = State.EN_FALSE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.marked_ = State.EN_FALSE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}
    	
    	if (mMailReadList != null) {
           	for (int i = 0; i < mMailReadList.length; ++i) {
        		index = findChangedMailStatus(mMailReadList[i]);
        		mailIndex = findMailDataIndex(mMailReadList[i]);     
        		
        		if (mailIndex >= 0) {      
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status = new MailStatus();
        				status.messageId_ = mMailReadList[i];
        				if (mMailData[mailIndex].mIsUnread) {
        					
        					status.unread_ = State.EN_FALSE;
        				} else {
        					status.unread_ = State.EN_TRUE;
        				}
        				mChangedMap.add(status);
					} else {
						status = mChangedMap.get(index);
						status.unread_ = State.EN_FALSE;
						mChangedMap.set(index, status);
					}
        			Log.e(LOG_TAG, "message id:" + mMailReadList[i] + 
        					", original unread status:" + mMailData[mailIndex].mIsUnread + ", current status:" + status.unread_);
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mMailReadList[i];
        				status.unread_ = State.EN_FALSE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.unread_ = State.EN_FALSE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}
    	if (mMailUnreadList != null) {
           	for (int i = 0; i < mMailUnreadList.length; ++i) {
        		index = findChangedMailStatus(mMailUnreadList[i]);
        		mailIndex = findMailDataIndex(mMailUnreadList[i]);     
        		if (mailIndex >= 0) {      
        			
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status = new MailStatus();
        				status.messageId_ = mMailUnreadList[i];
        				if (!mMailData[mailIndex].mIsUnread) {
        					
        					status.unread_ = State.EN_TRUE;
        				} else {
        					status.unread_ = State.EN_FALSE;
        				}
        				mChangedMap.add(status);
					} else {
						status = mChangedMap.get(index);
						status.unread_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        			Log.e(LOG_TAG, "message id:" + mMailUnreadList[i] + 
        					", original unread status:" + mMailData[mailIndex].mIsUnread + ", current status:" + status.unread_);
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mMailUnreadList[i];
        				status.unread_ = State.EN_TRUE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.unread_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}
    	if (mMailDeletedList != null) {
           	for (int i = 0; i < mMailDeletedList.length; ++i) {
        		index = findChangedMailStatus(mMailDeletedList[i]);
        		
        		if (mailIndex >= 0) {      
        			
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status = new MailStatus();
        				status.messageId_ = mMailDeletedList[i];
        				status.deleted_ = State.EN_TRUE;
        				mChangedMap.add(status);
        			
					} else {
						status = mChangedMap.get(index);
						status.deleted_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        			
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mMailDeletedList[i];
        				status.deleted_ = State.EN_TRUE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.deleted_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}

    	if (mMailReloadedList != null) {
           	for (int i = 0; i < mMailReloadedList.length; ++i) {
        		index = findChangedMailStatus(mMailReloadedList[i]);
        		
        		if (mailIndex >= 0) {      
        			
        			
        			MailStatus status;
        			if (index < 0 && mailIndex < mMailData.length)   { // don't find, new
        				
        				status = new MailStatus();
        				status.messageId_ = mMailReloadedList[i];
        				status.reloaded_ = State.EN_TRUE;
        				mChangedMap.add(status);
        			
					} else {
						status = mChangedMap.get(index);
						status.reloaded_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        			
        		} else {
        			// new item
        			if (index < 0)   {
        				MailStatus status = new MailStatus();
        				status.messageId_ = mMailReloadedList[i];
        				status.reloaded_ = State.EN_TRUE;
        				mChangedMap.add(status);
					} else {
						MailStatus status = mChangedMap.get(index);
						status.reloaded_ = State.EN_TRUE;
						mChangedMap.set(index, status);
					}
        		}
			}
		}
    }

    // Linear scan of all 81 slots by message id; returns the first match whether ready or not, or
    // -1.
    private int findMailDataIndex(long messageId) {

    	for (int i = 0, size = mMailData.length; i < size; ++i) {
			
    		if (mMailData[i].mId == messageId) {
				
    			return i;
			}
		}
		return -1;
	}

	// Index of the map entry for the id, or -1 when it is absent or the map was released by
	// onLayoutRemoved.
	private int findChangedMailStatus(long messageId) {
    	
		if (mChangedMap != null) {
			
			for (int i = 0, size = mChangedMap.size(); i < size; ++i) {
				
				if (mChangedMap.get(i).messageId_ == messageId) {
					
					return i;
				}
			}
		}
		return -1;
	}

	
	// Applies mChangedMap to the cached mails under the object lock, which deleteMail shares.
	// Marked EN_TRUE writes flag 2 and EN_FALSE writes 0, unread states set mIsUnread, reloaded
	// entries re-read the body and deleted entries go through deleteMail. Entries for mails
	// outside the cache are discarded when the map is cleared. The page is then rebound after 1 s,
	// followed by either a requery or an unread recount.
	private synchronized void updateMailStatus() {

    	if (mChangedMap == null) {
    		
			bNeedMailChange = false;
			return;
		} else {

			int length = mChangedMap.size();
			if (bNeedReloadedFlag) {
				bNeedReloadedFlag = false;          				
			}
			for (int i = 0; i < length; ++i) {
				
				// Entries are matched to cache slots by id only; a match does not check mReady or
				// mPosition.
				int flag, index = findMailDataIndex(mChangedMap.get(i).messageId_);
				if (index >= 0) {      
					MailStatus status = mChangedMap.get(i);
					if (status.marked_ == State.EN_TRUE) {
						flag = 2;
					} else {
						flag = 0;
					}
					if (status.marked_ != State.EN_NOCHANGE) {
						mMailData[index].mFlag = flag;
					}
					if (status.unread_ != State.EN_NOCHANGE) {
						mMailData[index].mIsUnread = (status.unread_ == State.EN_TRUE) ? true : false;
					}
					if (status.reloaded_ == State.EN_TRUE) {
						mMailData[index].mBody = 
							MailUtils.getMailBody(mResContext, (int) status.messageId_);
					}
					if (status.deleted_ == State.EN_TRUE) {
						deleteMail((int) status.messageId_);
					}
				}
			}
			
			// The map is emptied even for entries that found no cached mail.
			mChangedMap.clear();
			mUiHandler.sendEmptyMessageDelayed(MSG_BIND_VIEW_AFTER_UPDATE_STATUS, 1000);
			bNeedMailChange = false;
			if (bNeedRefreshMail && !bInvisible) {
				if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
					mHandler.removeMessages(WHAT_START_QUERY_MAIL);
				}
				mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
			} else {
				int count = MailUtils.getUnreadMail(mResContext, mAccountId);
				mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, count, 0));		
			}
			bUnderUpdateMailStatus = false;
			// Broadcasts that came in during the update are merged now; bNeedMailChange makes the
			// next resume apply them.
			if (bNeedBuildMapAgain) {
				bNeedBuildMapAgain = false;
				buildChangedMap();
				bNeedMailChange = true;
			}
		}
	}
    
	// Rebinds the current page after a delete. A negative row gives a negative remainder in Java
	// (-1 % 81 is -1), which selects the empty binding. The action-bar count drops by one when the
	// deleted mail was unread. With no mails left, the count sent is mainUnread minus
	// mDeletedUnreadMailCount minus one. Sync is resumed at the end.
	private void bindView() {

    	if (mCurrentPosition % CACHE_SIZE >= 0) {
			bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());				
		} else {
			bindView(null, mViewSwitcher.getCurrentView());
		}
		
		mAnimBackground.setVisibility((mCurrentPosition == mCursorCount - 1) ? View.INVISIBLE : View.VISIBLE);
		if (mCurrentPosition == mCursorCount - 1) {
			mViewSwitcher.getNextView().clearAnimation();
		}
		// The next page is shown unless this is the last mail; at row 0 it is changed only if it
		// is already visible.
		if (mCurrentPosition > 0 || mViewSwitcher.getNextView().getVisibility() == View.VISIBLE) {				
			mViewSwitcher.getNextView().setVisibility((mCurrentPosition == mCursorCount - 1) ? View.INVISIBLE : View.VISIBLE);
		}		
		
		setMailStatus(false);
		
		if(mCursorCount > 0)
		{
			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, isUnread ? mainUnread - 1 : mainUnread, 0));	
			Log.e(LOG_TAG, "mainUnread:" + mainUnread + ", mDeletedUnreadMailCount" + mDeletedUnreadMailCount);

		}else{
			Log.e(LOG_TAG, "Indicator count: " + (mainUnread - mDeletedUnreadMailCount) + ", mainUnread:" + mainUnread + ", mDeletedUnreadMailCount" + mDeletedUnreadMailCount);
			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, mainUnread - mDeletedUnreadMailCount - 1, 0));	
		}
		mHandler.sendEmptyMessage(MSG_ON_RESUME_EASC_SYNC);
	}	
    
    // Delete bookkeeping for DeleteHandler: the last id handled, deletes since the last reset and
    // how many of them were unread. bInDeleteMail holds off new deletes and some requeries until
    // deleteMailfromDB returns; isUnread is the unread state of the mail last picked for deletion.
    private int mLastDeleteMailId = -1, mDeletedMailCount = 0, mDeletedUnreadMailCount = 0;
    private boolean bInDeleteMail, isUnread;
    
    // Created without a Looper in onLayoutInflated, so it runs on that thread's looper. Each
    // MSG_DELETE_MAIL with a new id starts two background threads: one deletes the row through the
    // provider, the other updates the cache. A repeated id, or the 21st message since the last
    // reset, instead clears the counters and forces one full requery.
    private class DeleteHandler extends Handler {
    	@Override
        public void handleMessage(Message msg) {
    		
    		switch (msg.what) {
    		
			case MSG_DELETE_MAIL:
			 {
				if (mLastDeleteMailId != msg.arg1 && mDeletedMailCount != 20) {
					
					
					mLastDeleteMailId = msg.arg1;
					final int mailId = mLastDeleteMailId;
					mDeletedMailCount ++;
					// When hidden the id is still counted, but nothing is deleted.
					if (!bInvisible) {
						Log.e(LOG_TAG, "last deleted mail index: " + mLastDeleteMailId);
						Thread thread = new Thread(new Runnable() {
			                
				            public void run() {
		            			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		            			deleteMailfromDB(mailId);							
				            }
				        });
				        thread.start();
						
						Thread thread1 = new Thread(new Runnable() {
			                
				            public void run() {
		            			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		            			deleteMail(mailId);							
				            }
				        });
				        thread1.start();
						
					}
					
				} else {
					mDeletedMailCount = 0;
					mDeletedUnreadMailCount = 0;
					mLastDeleteMailId = 0;
					// bEmptyNeedRefreshMail makes the forced requery happen once;
					// MSG_WIDGET_BIND_VIEW_IN_FIRST clears it along with bInDeleteMail.
					if (!bEmptyNeedRefreshMail) {
						Log.d(LOG_TAG, "bEmptyNeedRefreshMail: " + bEmptyNeedRefreshMail);
						bEmptyNeedRefreshMail = true;
						bNeedRefreshMail = true;
	                	setMailStatus(false);
						if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
							mHandler.removeMessages(WHAT_START_QUERY_MAIL);
						}
						mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
					}
				}
				break;
			}    		
			default:
				Log.d(LOG_TAG, "handleMessage(" + msg.what + ")");
		        super.handleMessage(msg);
	            break;
    		}
    	}
    }

    // Closes and forgets mCursor on the pause thread; onNotifyWidgetPause posts the request.
    private class PauseHandler extends Handler {
    	public PauseHandler(Looper looper) {
	        super(looper);
	    }
    	@Override
        public void handleMessage(Message msg) {
    		
    		switch (msg.what) {
    		
			case MSG_PAUSE_WIDGET:
				
				if (mCursor != null && !mCursor.isClosed()) {

					
					mCursor.close();
					mCursor = null;
					Log.e(LOG_TAG, "cursor closed in onNotifyWidgetPause()");
				} else {
					Log.e(LOG_TAG, "cursor is null in onNotifyWidgetPause()");
				}
				break;	
			default:
				Log.d(LOG_TAG, "handleMessage(" + msg.what + ")");
		        super.handleMessage(msg);
	            break;
    		}
    	}
    }

    
    // Deletes one message through the provider's deleteMessage URI. Only a successful call clears
    // bInDeleteMail; after an exception the flag stays set until the same mail is tapped for
    // deletion again or a forced requery binds.
    private void deleteMailfromDB(int mail_id) {
    	
    	int rtn = 0;
    	Uri uri_ = Uri.parse("content://mail/deleteMessage/" + mail_id);
    	try {
    		rtn = mContentResolver.delete(uri_, null, null);
    		Log.e(LOG_TAG, "deleted mail:" + mail_id);
    		bInDeleteMail = false;
    	}
		catch (Exception ex) {
			Log.e(LOG_TAG, "catch exception: Delete Mail Error... return = " + rtn);
			ex.printStackTrace();
		}		
    }
    
    // Removes a deleted mail from the cache without a requery. The id joins the list that getWhere
    // excludes, and flagDeleteMail holds off change broadcasts for 1 s. If the mail is the one
    // shown, the count drops by one and each later cached entry moves up one slot with its
    // mPosition lowered. Example: with 10 mails while showing row 3, row 4's entry ends up in slot
    // 3 as row 3.
    private synchronized void deleteMail(int mail_id) {

    	Log.d(LOG_TAG, "Delete Mail: OK");
		
    	mDeleteMailArrayList.add(mail_id);
		mHandler.removeMessages(WHAT_RESET_DELETE_MAIL_FLAG);
		flagDeleteMail = true;
		mHandler.sendEmptyMessageDelayed(WHAT_RESET_DELETE_MAIL_FLAG, DELAY_RESET_DELETE_MAIL_FLAG);
		
		if (mCursorCount == 0) {
			
			mCurrentPosition = -1;
		} else {
			Log.e(LOG_TAG, "mMailData[mCurrentPosition % CACHE_SIZE]: " + mMailData[mCurrentPosition % CACHE_SIZE].mId);
			// Only the mail on screen is removed from the cache; deleting any other id just
			// records it and schedules the requery checks below.
			if (mMailData[mCurrentPosition % CACHE_SIZE].mId == mail_id) {

				mCursorCount --;
				mMailData[mCurrentPosition % CACHE_SIZE] = new MailData();
				mMailData[mCurrentPosition % CACHE_SIZE].mPosition = -1;
				mMailData[mCurrentPosition % CACHE_SIZE].mReady = false;
				// shift the following cached mails one position up
				if (mCurrentPosition != mCursorCount) {
					
					MailData md = mMailData[mCurrentPosition % CACHE_SIZE];
					for (int i = 0; i < CACHE_SIZE; ++i) {
						
						// The shift stops at the first slot past the new count, a slot that is not
						// ready, or one holding a row at or before the current one, which is where
						// the wrap-around reaches rows above. The emptied entry then fills the
						// freed slot.
						if (mCurrentPosition + 1 + i > mCursorCount ||
								!mMailData[(mCurrentPosition + 1 + i) % CACHE_SIZE].mReady ||
								mMailData[(mCurrentPosition + 1 + i) % CACHE_SIZE].mPosition <= mCurrentPosition) {
							mMailData[(mCurrentPosition + i) % CACHE_SIZE] = md;
							break;
						}
						mMailData[(mCurrentPosition + i) % CACHE_SIZE] = mMailData[(mCurrentPosition + 1 + i) % CACHE_SIZE];
						mMailData[(mCurrentPosition + i) % CACHE_SIZE].mPosition--;						
					}
					// The new next neighbour is the shifted entry if it is ready, else mBlank.
					mNext = (mCurrentPosition + 1 < mCursorCount &&
							mMailData[(mCurrentPosition + 1) % CACHE_SIZE].mReady) ? 
							mMailData[(mCurrentPosition + 1) % CACHE_SIZE] : mBlank;
				} else {
					// Deleting the last mail moves back to the new last row, and its previous
					// neighbour is picked the same way.
					mCurrentPosition--;
					mPrev = (mCurrentPosition - 1 >= 0 &&
							mMailData[(mCurrentPosition - 1) % CACHE_SIZE].mReady) ?
							mMailData[(mCurrentPosition - 1) % CACHE_SIZE] : mBlank;
				}
				if (mCurrentPosition >= 0) {
					mMessageId = mMailData[mCurrentPosition % CACHE_SIZE].mId;
					mMessageInternaldate = mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;
					bNeedRefreshMail = false;					
				} else {
					bNeedRefreshMail = true;
				}
			}
		}
		
		mHandler.removeMessages(WHAT_RESET_DELETE_MAIL_LIST_ARRY);
		mHandler.sendEmptyMessageDelayed(WHAT_RESET_DELETE_MAIL_LIST_ARRY, DELAY_RESET_DELETE_MAIL_LIST_ARRY);
		
		// With nothing left or the row lost, a full requery follows in 500 ms; otherwise only the
		// current page is rebound on the UI side.
		if (mCursorCount == 0 || mCurrentPosition < 0 || bNeedRefreshMail) {
			mHandler.removeMessages(WHAT_START_QUERY_MAIL);
			mHandler.sendEmptyMessageDelayed(WHAT_START_QUERY_MAIL, 500);
		} else {
			mUiHandler.sendEmptyMessage(MSG_BIND_VIEW_AFTER_DELETE_MAIL);
		}		
    }
    
    // Reads _askBeforeDelete for the account. A missing row or any value other than 1 means no
    // confirmation.
    private boolean checkDelConfirm() {
    	
		Log.d(LOG_TAG, "checkDelConfirm>" + mAccountId);
    	long ask = 0;
    	Cursor ac = mContentResolver.query(MailUtils.sAccountsURI, new String[]{"_askBeforeDelete"}, "_id= " + mAccountId, null, null);
    	if(ac != null && ac.moveToFirst()){
    		 ask = ac.getInt(0);
    	}
    	if(ac != null  && !ac.isClosed())
    		ac.close();
 		Log.d(LOG_TAG, "checkDelConfirm ask>" + ask);
    	return ask == 1;
    }
    
    // Accepts a result only for this widget's request code. An OK result carries the chosen
    // account, and a valid id with a non-empty name replaces mAccountId. That account is stored
    // and queried at once when visible, or deferred to the next resume when hidden. A negative id
    // sends the user to the provider list. Any other result turns a pending
    // DELETED_ACCOUNT_ACQUIRE back into DELETED_ACCOUNT.
    public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

			Log.d(LOG_TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", RESULT_OK = -1");
		if (resultCode == Activity.RESULT_OK && requestCode == mWidgetId && intent != null) {
			
			if (bSense20 && resultCode == 200) {
				bNeedRefreshAccount = false;				
			} else {
				// account changed
				long acc = intent.getLongExtra("ACCOUNT_ID", UNKNOWN_ACCOUNT);
				mAccountName = intent.getStringExtra("ACCOUNT_NAME");
				mAccountProtocol = intent.getIntExtra("ACCOUNT_PROTOCOL", 0);
				mAccountDefaultFolderId = intent.getIntExtra("ACCOUNT_DEFAULTFOLDER", 1);
				if (acc >= 0 && mAccountName.length() > 0) {
					mAccountId = acc;
				}
				if (sLOGV)
					Log.d(LOG_TAG, "onActivityResult: " +
						mAccountId + ", " + mAccountName + ", " + mAccountProtocol + ", " + mAccountDefaultFolderId);
				
				if (mAccountId >= 0) {
					
					if (bInvisible) {
						bNeedRefreshAccount = true;
						bNeedStoreAccountProperties = true;
					} else {
						showPanel();
						setAccountProperties();
						bNeedRefreshMail = true;
						if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
							mHandler.removeMessages(WHAT_START_QUERY_MAIL);
						}
						mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);		
					}
				} else {
	                
					launchProviderListScreen();
				}			
			}
		} else {
			if (mAccountId == DELETED_ACCOUNT_ACQUIRE) {
				mAccountId = DELETED_ACCOUNT;
			}
			if (bSense20) {
				bNeedRefreshAccount = false;				
			}
		}
	}

	 // Opens the mail app's provider list. With bSense20 it is started for a result under
	 // mWidgetId, so onActivityResult receives the new account.
	 protected void launchProviderListScreen() {
	        Intent itent = new Intent();
	        itent.setClassName("com.htc.android.mail", "com.htc.android.mail.ProviderListScreen");
	        try {
                if (bSense20) {
                	mHostActivity.startActivityForResult(itent, mWidgetId);
				} else {
					mHostActivity.startActivity(itent);
				}
				
	        } catch (ActivityNotFoundException ex) {
	            Log.e(LOG_TAG, "catch exception: launchProviderListScreen...");
                ex.printStackTrace();
	        }
	    }

	 // Base-class pause hook. It mirrors the pause case in handleMessage but resumes EAS sync
	 // through the delayed path, cancels the timer, closes the cursor on the pause thread and
	 // dismisses an open delete dialog. If the dismiss throws, it returns before calling the base
	 // method.
	 @Override
	 protected void onNotifyWidgetPause(int notifyCause) {
		 isVisibile = false;

			if (mTimer != null)
			{
				mTimer.cancel();
			}

				Log.d(LOG_TAG, "handleMessage: WHAT_ON_PAUSE(c): bNeedRefreshAccount = " + bNeedRefreshAccount + ", bInRefresh = " + bInRefresh);
				if (bInRefresh) {
					bNeedRefreshMail = true;
					bInRefresh = false;
				}
				bInvisible = true;
				bLoadingCacheData = false;
				mMessageId = mCursorCount <= 0 || (mCurrentPosition) < 0 || (mCurrentPosition) >= mCursorCount ? -1
						: mMailData[mCurrentPosition % CACHE_SIZE].mId;
				mMessageInternaldate = mCursorCount <= 0 || (mCurrentPosition) < 0 || (mCurrentPosition) >= mCursorCount ? -1
						: mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;
				mHandler.removeMessages(WHAT_START_GET_CACHE_DATA);

				mHandler.removeMessages(MSG_ON_RESUME_EASC_SYNC);
				mHandler.removeMessages(MSG_ON_STOP_EASC_SYNC);
				if (bIsESAStop) {
					stopEascSync(false);
				}
				
				mUiHandler.sendEmptyMessage(MSG_WIDGET_HIDE_PROGRESS);
				mHostActivity.enableScroll(true);
				if (inAnimation) {
					cancelScroll();
				}

				
				// suspend animation
				for (int i = 0; i < mAnimations.length; ++i) {
					for (int j = 0; j < mAnimations[i].length; ++j) {
						mAnimations[i][j].scaleCurrentDuration(0);
					}
				}
				
	            mHandler.removeMessages(WHAT_CLOSE_CURSOR);
			
			// The cursor close runs on the pause thread.
			mPauseHandler.sendEmptyMessage(MSG_PAUSE_WIDGET);
			// An open confirmation dialog is dismissed, its references dropped and the delete icon
			// restored.
			if (mWidgetHwnd != null) {
			try {
					mDeleteDlg.dismiss();
            }
            catch (Exception e) {
            	
					mDeleteDlg = null;
					mWidgetHwnd = null;
	    		return; 		
            }
            mDeleteDlg = null;
            mWidgetHwnd = null;
	    		setMailStatus(false);
	    	}
	    	super.onNotifyWidgetPause(notifyCause);
	 }
	 
	 // Opens the account's mail list; without an account it only logs.
	 protected void launchMailList() 
		{
			if (mAccountId < 0) {
				Log.e(LOG_TAG, "Error: launchMailList: mAccountId = " + mAccountId);
			}
			else {
				Uri url = Uri.parse("content://mail/accounts/" + mAccountId);
				Intent intent = new Intent(Intent.ACTION_VIEW, url);		
				intent.setClassName("com.htc.android.mail", "com.htc.android.mail.MailListTab");

				try {
					mHostActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					Log.e(LOG_TAG, "catch exception: launchMailList...");
					ex.printStackTrace();
				}
			}
		}
	 
	 // Sets up the widget after its layout is inflated. The account comes from the intent extras
	 // when present and is stored; otherwise it is read from stored properties.
	 // mDeleteMailArrayList must exist before any getWhere call, and initPanel needs mLauncherView
	 // set above. The pause thread is created only once and kept across re-inflation.
	 @Override
	    public void onLayoutInflated(View view, int widgetId, Intent intent) {
	    	 super.onLayoutInflated(view, widgetId, intent);
	    	 bFirstTimeRun  = true;
	    	 bInitialize = false;
	    	 mCursorCount = 0;
	    	 bSense20 = (MailUtils.getSenseVersion() == 3);
	    	 mLauncherView = view;		
	 		 mContentResolver = mResContext.getContentResolver();
	 		 mStopSync = new StopEASCSync(mResContext);
	 		 registerIntentFilter();		 		 
	 		 if(intent != null){
	 			long acc = intent.getLongExtra("ACCOUNT_ID", UNKNOWN_ACCOUNT);
				mAccountName = intent.getStringExtra("ACCOUNT_NAME");
				mAccountProtocol = intent.getIntExtra("ACCOUNT_PROTOCOL", 0);
				mAccountDefaultFolderId = intent.getIntExtra("ACCOUNT_DEFAULTFOLDER", 1);
				if (acc >= 0 && mAccountName.length() > 0) {
					mAccountId = acc;
				}
				setAccountProperties();
	 		 }else{
	 			getAccountProperties();
	 		 }
			
	 		 // Must exist before checkAccount or startMessageQuery build a selection.
	 		 mDeleteMailArrayList = new ArrayList<Integer>();
	 		 initPanel();

	 		 
	 		if (mDeleteHandler== null) {
	             mDeleteHandler = new DeleteHandler();
	         }
	 		if (mPauseHandler== null) {
	 			HandlerThread pauseHandlerThread = new HandlerThread("HtcMailWidgetPauseHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
	 			pauseHandlerThread.start();
	 			mPauseHandler = new PauseHandler(pauseHandlerThread.getLooper());
	         }

	 		 mUiHandler.sendEmptyMessage(MSG_WIDGET_STOP_PROGRESS);
	    }

	 // Stores the current account fields through the host.
	 private void setAccountProperties(){
		 
			setAccountProperties(String.valueOf(mAccountId), mAccountName, String.valueOf(mAccountProtocol), String.valueOf(mAccountDefaultFolderId));
	    }	 
	// Stores a placeholder record with the given id, an empty name, protocol 0 and folder 1.
	private void setAccountProperties(long accountId) {
	    	setAccountProperties(String.valueOf(accountId), "", "0", "1");
	}
	
	 private void setFlagMailVisibe() {
    	
			mViewSwitcher.getChildAt(0).findViewById(R.id.mail_flag).setVisibility(mAccountProtocol == 4 ? View.VISIBLE : View.INVISIBLE);
			mViewSwitcher.getChildAt(0).findViewById(R.id.mail_flag_separator).setVisibility(mAccountProtocol == 4 ? View.VISIBLE : View.INVISIBLE);
			mViewSwitcher.getChildAt(1).findViewById(R.id.mail_flag).setVisibility(mAccountProtocol == 4 ? View.VISIBLE : View.INVISIBLE);
			mViewSwitcher.getChildAt(1).findViewById(R.id.mail_flag_separator).setVisibility(mAccountProtocol == 4 ? View.VISIBLE : View.INVISIBLE);
	}	 
	 
	 // Updates the 'row / count' label when an account is active, then binds with a photo refresh.
	 protected void bindView(MailData maildata, View view) {
		 
			if (mAccountId >= 0 && mCurrentOfAll != null) {
				mCurrentOfAll.setText((mCurrentPosition + 1) + " / " + mCursorCount);
				mCurrentOfAll.requestLayout();    			
			}
			bindView(maildata, view, true);
		}
		
	 protected void bindView(MailData maildata, View view, boolean refreshPhoto) {
		 
			bindView(maildata, view, refreshPhoto, null);
		}
		
	 protected void bindView(MailData maildata, View view, Bitmap bmp) {
		 
			bindView(maildata, view, true, bmp);
		}
		
	 // Fills one page from a MailData. A null entry clears every field and resets the delete
	 // counters. Otherwise the sender falls back to the address when the name is empty and the
	 // view's tag becomes the cached row. With refreshPhoto, the welcome card (no account) uses
	 // bmp or a default picture and hides the date when sender and subject are both empty. A real
	 // mail uses its cached thumbnail and hides the photo when there is none.
	 protected void bindView(MailData maildata, View view, boolean refreshPhoto, Bitmap bmp) {
		 
			TextView from = (TextView) view.findViewById(R.id.name_text);
			TextView date = (TextView) view.findViewById(R.id.date_text);
			TextView account = (TextView) view.findViewById(R.id.account_text);
			TextView subject = (TextView) view.findViewById(R.id.subject_text);
			TextView tBody = (TextView) view.findViewById(R.id.body_text);
			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			if (maildata == null) {
				
				view.findViewById(R.id.unread).setVisibility(View.INVISIBLE);
				from.setText("");
				date.setText("");
				account.setText("");
				subject.setText("");
				tBody.setText("");
				photo.setVisibility(View.INVISIBLE);
				mDeletedMailCount = 0;
				mDeletedUnreadMailCount = 0;
				mLastDeleteMailId = 0;
								
			} else {

				// loadingCacheMailData rebinds the page when this tag is negative, which is the
				// case after binding mBlank.
				view.setTag(maildata.mPosition);
				from.setText((maildata.mFrom != null && maildata.mFrom.length() > 0) ? maildata.mFrom : maildata.mFromEmail);
				date.setText(maildata.mDateString);
				account.setText(maildata.mAccountName);
				subject.setText(maildata.mSubject);
				tBody.setText(maildata.mBody);

				view.findViewById(R.id.unread).setVisibility(maildata.mIsUnread ? View.VISIBLE : View.INVISIBLE);
				photo.setBackgroundDrawable(mPhotoFrameDrawable);
				if (refreshPhoto) {
					if (mAccountId < 0) {
						if ((maildata.mFrom == null || maildata.mFrom.length() == 0) && 
							(maildata.mSubject == null || maildata.mSubject.length() == 0)) {
							date.setVisibility(View.INVISIBLE);
						} else {
							date.setVisibility(View.VISIBLE);
						}
						if (maildata.mContactId < 0) {
							photo.setVisibility(View.INVISIBLE);
						} else {
							photo.setVisibility(View.VISIBLE);	
							if (bmp != null) {
								photo.setImageBitmap(bmp);
							} else {
								// default contact picture from the HTC framework resources
								photo.setImageResource(33685829);
							}
						}						
					} else {
						if (maildata.mContactId >= 0) {
							Bitmap bm = maildata.mPhoto;
							if (bm == null) {
								photo.setImageDrawable(null);
							} else {
								photo.setImageBitmap(bm);
							}
							if (photo.getDrawable() == null) {
								photo.setVisibility(View.INVISIBLE);
							} else {
								photo.setVisibility(View.VISIBLE);	
							}
						} else {						
							photo.setVisibility(View.INVISIBLE);
						}			
					}
				}				
								
				setMailStatus(false);
			}
		}
	 // Reconciles mAccountId with the accounts that exist, using acc_id as the candidate. With no
	 // accounts, a live id becomes DELETED_ACCOUNT and an ACQUIRE request falls back to it. With
	 // accounts, no selection adopts a lone account, a live id is verified by a query and a rename
	 // is pushed into all cached entries, and ACQUIRE adopts the first account. A usable id then
	 // loads the delete setting and selection and starts a query. A negative one shows the panel
	 // or, with bSense20, starts account selection.
	 private void checkAccount() {
		 
			bNeedRefreshMail = false;
			bNeedRefreshFlag = false;
			long acc_id = mAccountId;
			mAccounts = MailUtils.getAccounts(mResContext);
			// A null account list counts as no accounts.
			int count = mAccounts == null ? 0 : mAccounts.length;

			if (count == 0) {
				
				if (acc_id >= 0) {
					Log.d(LOG_TAG, "checkAccount: account deleted: id = " + acc_id + ", count = " + count);
					acc_id = DELETED_ACCOUNT;
					setAccountProperties(DEFAULT_NO_ACCOUNT);
				} else if (acc_id == DELETED_ACCOUNT_ACQUIRE) {
					
					acc_id = DELETED_ACCOUNT;
					mAccountId = acc_id;
				}
			} else if (count > 0) {

				if (acc_id == DEFAULT_NO_ACCOUNT && count == 1) {
					long da_id = mAccounts[0].id;
					getAccountProperties(mAccounts[0]);
					setAccountProperties();
					if (da_id >= 0) {								
						acc_id = da_id;
					} else {
						Log.e(LOG_TAG, "Error: getDefaultAccount(): DEFAULT_NO_ACCOUNT: acc_id = " + acc_id + ", da_id" + da_id);
					}
				} 
				else if (acc_id == DEFAULT_NO_ACCOUNT && count > 1) {
					// more than one account: nothing selected yet
				} 
				else if (acc_id >= 0) {
					// check whether the last account still exists
					Cursor ac = mContentResolver.query(MailUtils.sAccountsURI, null, "_id= " + acc_id, null, null);
					if (ac == null || ac.getCount() == 0) {
						Log.e(LOG_TAG, "checkAccount: Account Deleted: id = " + acc_id + ", count = " + count);
						acc_id = DELETED_ACCOUNT;
						setAccountProperties(DEFAULT_NO_ACCOUNT);
												
					} else {	
						Log.d(LOG_TAG, "checkAccount: Account Exist: acc_id = " + acc_id);
						// idx stays 0 if the id is not in the fetched list.
						int i, idx = 0;
						for (i = 0; i < mAccounts.length; ++i) {
							if (acc_id == mAccounts[i].id) {
								idx = i;
								break;
							}
						}
						// A renamed account is stored again, and the new name is written into both
						// buffers, the neighbours and the visible pages.
						if (!mAccountName.equals(mAccounts[idx].desc)) {
							
							getAccountProperties(mAccounts[idx]);
							setAccountProperties();
							mNext.mAccountName = mAccountName;
							mPrev.mAccountName = mAccountName;
							for (i = 0; i < CACHE_SIZE; ++i) {
								mMailData[i].mAccountName = mAccountName;
							}
							mUiHandler.sendEmptyMessage(MSG_WIDGET_UPDATE_ACCOUNT_NAME);
							mNextNew.mAccountName = mAccountName;
							mPrevNew.mAccountName = mAccountName;
							for (i = 0; i < CACHE_SIZE; ++i) {
								mMailDataNew[i].mAccountName = mAccountName;
							}								
						}
						if (bNeedStoreAccountProperties) {
							setAccountProperties();
							bNeedStoreAccountProperties = false;
						}
					}

					if (ac != null) {
						
						ac.close();
					}
				} else if (acc_id == DELETED_ACCOUNT) {

					Log.d(LOG_TAG, "checkAccount: Keeping AccountId Deleted");

				} else if (acc_id == DELETED_ACCOUNT_ACQUIRE) {
					
					mAccountId = DEFAULT_NO_ACCOUNT;
					long da_id = mAccounts[0].id;
					getAccountProperties(mAccounts[0]);
					setAccountProperties();
					if (da_id >= 0) {								
						acc_id = da_id;
						Log.d(LOG_TAG, "checkAccount: Deleted Account Acquire New Account: acc_id = " + acc_id);
					} else {
						Log.e(LOG_TAG, "Error: getDefaultAccount(): DELETED_ACCOUNT_ACQUIRE: acc_id = " + acc_id + ", da_id" + da_id);
					}
				} else {
					Log.e(LOG_TAG, "Error: checkAccount -- mAccountId = " + mAccountId);
				}
			}
			Log.d(LOG_TAG, "checkAccount: mAccountId = " + mAccountId + ", acc_id = " + acc_id);
			if (acc_id != mAccountId) {
				mCursorCount = 0; // another account: its query is not a requery of the mails shown
			}
			mAccountId = acc_id;
			if (mAccountId >= 0) {
								
				mDeleteConfirmation = checkDelConfirm();
				mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
				bNeedRefreshMail = true;
				if (!bInRefresh) {		
					Log.d(LOG_TAG, "checkAccount: WHAT_START_QUERY_MAIL: mAccountId = " + mAccountId);
					if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
						mHandler.removeMessages(WHAT_START_QUERY_MAIL);
					}
					mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
				}
				
			} else {
				
                // Without bSense20 the welcome or deleted panel is shown, and the user picks an
                // account from it.
                if (!bSense20) {
						Log.d(LOG_TAG, "checkAccount: MSG_WIDGET_SHOW_PANEL: mAccountId = " + mAccountId);
					mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);               
                } else {
    				
                	if (count > 1) {
                		launchAccountOption();
                	} else if (mAccountId == DELETED_ACCOUNT && count == 0) {
                		
                		mAccountId = DEFAULT_NO_ACCOUNT;
           				mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
           				mUiHandler.sendEmptyMessageDelayed(WHAT_LAUNCH_PROVIDER_SCREEN, DELAY_ON_RESUME);
                	} else if (mAccountId == DELETED_ACCOUNT && count == 1) {
                		
                		// With bSense20 a deleted account is replaced by the only remaining one.
                		// The early return skips the final reset of bNeedRefreshAccount.
                		getAccountProperties(mAccounts[0]);
                		setAccountProperties();
                		bNeedRefreshMail = true;
                		if (!bInRefresh) {		
                			mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
            				if (mHandler.hasMessages(WHAT_START_QUERY_MAIL)) {
            					mHandler.removeMessages(WHAT_START_QUERY_MAIL);
            				}
            				mHandler.sendEmptyMessage(WHAT_START_QUERY_MAIL);
            			}
                		mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
                		return;
                	}
				}
                // No selection while no account is set, so getCursor returns null.
                mWhere = null;
                            			
			}

			// Reached on every path except the early return above; it also marks initialization as
			// done.
			bNeedRefreshAccount = false;
			bInitialize = true;
		}
			
	 // Caches the column indices of the mail projection. Returns false for a null or closed cursor
	 // or a missing column.
	 private boolean getColumnIndex(Cursor cursor) {
		 
			boolean bRet = true;
			try {
				if (cursor == null || cursor.isClosed()) {
					
					return false;
				}
				_col_id = cursor.getColumnIndexOrThrow("_id");
				_col_subject = cursor.getColumnIndexOrThrow("_subject");
				_col_internaldate = cursor.getColumnIndexOrThrow("_internaldate");
				_col_from = cursor.getColumnIndexOrThrow("_from");
				_col_fromEmail = cursor.getColumnIndexOrThrow("_fromEmail");
				_col_flags = cursor.getColumnIndexOrThrow("_flags");
				_col_read = cursor.getColumnIndexOrThrow("_read");
				_col_account = cursor.getColumnIndexOrThrow("_account");
				_col_subjtype = cursor.getColumnIndexOrThrow("_subjtype");
			}
			catch (Exception ex) {
				Log.e(LOG_TAG, "catch exception: getColumnIndex...");
				ex.printStackTrace();
				bRet = false;
			}

			return bRet;
		}		

	 // Fills the ring buffer around mCurrentPosition: the current row first, then rows +1, -1, +2,
	 // -2 and so on up to 40 away. That covers 81 consecutive rows and so every slot exactly once,
	 // and rows already cached for the right position are skipped. A breakable run stops when
	 // bLoadingCacheData goes false, and any run stops when the widget is hidden. The cursor is
	 // always closed; a paused EAS sync is resumed when the fill completes or the widget is
	 // hidden.
	 private void loadingCacheMailData(Cursor cursor, boolean breakable) {

			Log.d(LOG_TAG, "loadingCacheMailData: breakable = " + breakable + ", bLoadingCacheData = " + bLoadingCacheData
					+ ", mCurrentPosition = " + mCurrentPosition);
			boolean doBreak = false;
			if (!bInvisible && (!breakable || bLoadingCacheData)) {

				// Read once; a drag during the fill does not move this fill's window.
				int currentPosition = mCurrentPosition;
				if (!mMailData[currentPosition % CACHE_SIZE].mReady
						|| mMailData[currentPosition % CACHE_SIZE].mPosition != currentPosition) {
					mMailData[currentPosition % CACHE_SIZE].mReady = false;
					getMailData(cursor, currentPosition, mMailData);
				}
				// A page bound from a blank entry, with a tag below zero, is rebound now that its
				// row is cached.
				if (mViewSwitcher.getCurrentView().getTag() != null
						&& ((Integer) mViewSwitcher.getCurrentView().getTag()).intValue() < 0) {
					mUiHandler.sendEmptyMessage(MSG_WIDGET_BIND_CURRENT_VIEW);
				}
				// fill the cache alternately below and above the current position
				for (int i = 1; i <= CACHE_SIZE / 2; ++i) {
					if (bInvisible || (breakable && !bLoadingCacheData)) {
						doBreak = true;
						break;
					}
					for (int j = 1; j >= -1; j -= 2) {
						int pos = currentPosition + i * j;
						if (bInvisible || (breakable && !bLoadingCacheData)) {
							doBreak = true;
							break;
						}
						if (pos >= 0 && pos < mCursorCount
								&& (!mMailData[pos % CACHE_SIZE].mReady || pos != mMailData[pos % CACHE_SIZE].mPosition)) {
							mMailData[pos % CACHE_SIZE].mReady = false;
							if (!bInvisible && isVisibile) {
								getMailData(cursor, pos, mMailData);
							}
						}
						try {
							// A 10 ms pause per step, so a full pass over 80 neighbours takes at
							// least 0.8 s.
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
				if (!doBreak) {
					mHandler.removeMessages(WHAT_CLOSE_CURSOR);
					mHandler.sendEmptyMessage(WHAT_CLOSE_CURSOR);
					if (bIsESAStop) {
						stopEascSync(false);
					}
				}
				if (bInvisible && bIsESAStop) {
					stopEascSync(false);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				return;
			}
			if (bIsESAStop) {
				stopEascSync(false);
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	 // Moves the cursor to the row and reads it into slot position % 81; an IllegalStateException
	 // stops loading and closes the cursor.
	 private void getMailData(Cursor cursor, int position, MailData[] md) {

			try {
				if (cursor != null && !cursor.isClosed()) {
					cursor.moveToPosition(position);
					getMailData(cursor, md[position % CACHE_SIZE]);
				} else {
					Log.w(LOG_TAG, "Error: getMailData: (cursor==null) = " + (cursor == null));
					bLoadingCacheData = false;
				}
			} catch (IllegalStateException e) {
				bLoadingCacheData = false;
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

	 // Reads the cursor's current row. The subject is _subjtype and _subject joined. The mail is
	 // unread when bit 0 of _read is clear, so 1 and 3 count as read and 0 and 2 as unread. A
	 // sender found in contacts takes the contact's name and, with photo_id above 0, its
	 // thumbnail. mReady is set only after every field is read, so after a failure the entry is
	 // not ready and the fill stops.
	 private void getMailData(Cursor cursor, MailData maildata) {

			Log.d(LOG_TAG, "getMailData: " + cursor.getPosition() + ", " + maildata.mId);
			try {
				maildata.mId = cursor.getInt(_col_id);
				maildata.mPosition = cursor.getPosition();
				maildata.mInternaldate = cursor.getLong(_col_internaldate);
				maildata.mAccountId = cursor.getInt(_col_account);
				maildata.mFrom = cursor.getString(_col_from);
				maildata.mDate = cursor.getLong(_col_internaldate);
				maildata.mAccountName = mAccountName;
				maildata.mSubject = cursor.getString(_col_subjtype) + cursor.getString(_col_subject);
				maildata.mFromEmail = cursor.getString(_col_fromEmail);
				maildata.mBody = MailUtils.getMailBody(mResContext, maildata.mId);
				if (maildata.mBody == null) {
					maildata.mBody = "";
				}
				maildata.mDateString = getDateString(cursor.getLong(_col_internaldate));
				maildata.mIsUnread = (cursor.getInt(_col_read) & 1) == 0;
				maildata.mFlag = cursor.getInt(_col_flags);
				maildata.mContactId = MailUtils.getContactFromEmail(mResContext, maildata.mFromEmail);
				maildata.mPhoto = null;
				if (maildata.mContactId >= 0) {
					MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, maildata.mContactId);
					if (info != null) {
						maildata.mFrom = info.name;
						if (info.photo_id > 0) {
							maildata.mPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(info.photo_id, null);
						}
					}
				}
				maildata.mReady = true;
			} catch (Exception e) {
				Log.w(LOG_TAG, "catch exception: getMailData...");
				bLoadingCacheData = false;
			}
		}

	 private void getMailDataChangeable(Cursor cursor, MailData maildata, boolean forceReload) {

			if (cursor != null && !cursor.isClosed()) {
				if (maildata.mPosition != cursor.getPosition()) {
					Log.w(LOG_TAG, "getMailDataChangeable: " + maildata.mPosition + " != " + cursor.getPosition());
				} else {
					try {
						if (forceReload || maildata.mBody == null || maildata.mBody.length() == 0) {
							maildata.mBody = MailUtils.getMailBody(mResContext, maildata.mId);
							if (maildata.mBody == null) {
								maildata.mBody = "";
							}
						}
						maildata.mDateString = getDateString(cursor.getLong(_col_internaldate));
						maildata.mIsUnread = (cursor.getInt(_col_read) & 1) == 0;
						maildata.mFlag = cursor.getInt(_col_flags);
						maildata.mContactId = MailUtils.getContactFromEmail(mResContext, maildata.mFromEmail);
						maildata.mReady = true;
					} catch (Exception e) {
						Log.w(LOG_TAG, "catch exception: getMailDataChangeable...");
						bLoadingCacheData = false;
					}
				}
			} else {
				Log.w(LOG_TAG, "getMailDataChangeable: cursor == null || cursor.isClosed()");
				bLoadingCacheData = false;
			}
		}

	 // Re-reads _flags for the current row and rebinds if it changed, then re-reads every ready
	 // cached slot at its stored row and closes the cursor. A pending WHAT_CLOSE_CURSOR is dropped
	 // first.
	 private void resetMailFlag(Cursor cursor) {

			if (mHandler.hasMessages(WHAT_CLOSE_CURSOR)) {
				mHandler.removeMessages(WHAT_CLOSE_CURSOR);
			}
			if (mCurrentPosition >= 0 && cursor != null) {
				if (cursor.moveToPosition(mCurrentPosition)) {
					int flag = cursor.getInt(_col_flags);
					if (mMailData[mCurrentPosition % CACHE_SIZE].mFlag != flag) {
						mMailData[mCurrentPosition % CACHE_SIZE].mFlag = flag;
						bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView());
					}
				}
				for (int i = 0; i < CACHE_SIZE; ++i) {
					if (mMailData[i].mReady && mMailData[i].mPosition >= 0 && cursor.moveToPosition(mMailData[i].mPosition)) {
						Log.e(LOG_TAG, "resetMailFlag: [" + i + "] = " + mMailData[i].mFlag + " --> " + cursor.getInt(_col_flags));
						mMailData[i].mFlag = cursor.getInt(_col_flags);
					}
				}
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
	 // Inflates one mail page and applies the shared drawables. It builds both switcher pages and
	 // the welcome card, so setDrawable must run first. It also records the body's layout height.
	 public View makeView() {
		 
			View view = mInflater.inflate(R.layout.mail_item, null);		
			((ImageView) view.findViewById(R.id.mail_background)).setImageDrawable(mMailPaperDrawable);
			((ImageView) view.findViewById(R.id.unread)).setImageDrawable(mUnreadDrawable);  	
			((ImageView) view.findViewById(R.id.mail_delete)).setImageDrawable(mMailDeleteDrawable);	
			((ImageView) view.findViewById(R.id.mail_flag)).setImageDrawable(mMailFlagOffDrawable);	
			
			view.findViewById(R.id.divider_upper).setBackgroundDrawable(mMailDividerDrawable);	
			view.findViewById(R.id.divider_lower).setBackgroundDrawable(mMailDividerDrawable);	
			view.findViewById(R.id.mail_flag_separator).setBackgroundDrawable(mMailSeparatorLeftDrawable);	
			view.findViewById(R.id.mail_delete_separator).setBackgroundDrawable(mMailSeparatorRightDrawable);	
			view.findViewById(R.id.mail_flag).setBackgroundDrawable(mMailReplyDrawable);
			mOrigMailBodyHeight = ((TextView) view.findViewById(R.id.body_text)).getLayoutParams().height;
			return view;
		}	
	 
	 // Starts the account step that fits the current state. With no accounts it opens the provider
	 // list, marking a deleted id as ACQUIRE so the next check adopts the new account. One account
	 // is checked at once, and several open the account option screen. A deleted account gets a
	 // dialog whose OK button requests a replacement. Other ids log and open the provider list.
	 protected void launchAccountList() {
			
	        if ((mAccountId == DEFAULT_NO_ACCOUNT || mAccountId == DELETED_ACCOUNT) 
	        		&& (mAccounts == null || mAccounts.length == 0)) {	    			
	    			
	        	if (mAccountId == DELETED_ACCOUNT) {
	    				
	        		mAccountId = DELETED_ACCOUNT_ACQUIRE;
	        	}
	        	bNeedRefreshAccount = true;
	            launchProviderListScreen();
	        } else if (mAccountId == DEFAULT_NO_ACCOUNT && (mAccounts != null && mAccounts.length == 1)) {

    			checkAccount();
	        } else if (mAccountId == DEFAULT_NO_ACCOUNT && (mAccounts != null && mAccounts.length > 1)) {
	        	
	        	launchAccountOption();
			} else if (mAccountId == DELETED_ACCOUNT) {
				mHostActivity.newHtcAlertDialogBuilder()
				.setTitle(mResContext.getResources().getString(R.string.account_not_existed_title))
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(mResContext.getResources().getString(R.string.account_not_existed_text))				
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
				        // Directional, enter and menu keys keep the dialog open and any other key
				        // dismisses it; returning false lets the dialog handle the key as well.
				        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				            Log.d(LOG_TAG, "Delete Mail: onKey: keyCode = " + keyCode);
				            switch (event.getKeyCode()){
				                    case KeyEvent.KEYCODE_DPAD_UP:
				                    case KeyEvent.KEYCODE_DPAD_DOWN:
				                    case KeyEvent.KEYCODE_DPAD_LEFT:
				                    case KeyEvent.KEYCODE_DPAD_RIGHT:
				                    case KeyEvent.KEYCODE_DPAD_CENTER:
				                    case KeyEvent.KEYCODE_ENTER:
				                    case KeyEvent.KEYCODE_MENU:
				                    	break;
				                    default:
				                    	dialog.dismiss();
				            }
				            return false;
				        }})
				.setNegativeButton(mResContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
											                
				        public void onClick(DialogInterface dialog, int which) {
				
				            Log.d(LOG_TAG, "launchAccountList: Delete Mail Account: Cancel");		           		       	
				        }
				})								            
				.setPositiveButton(mResContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											                
				        public void onClick(DialogInterface dialog, int button) {
		            		
				        	 Log.d(LOG_TAG, "launchAccountList: Delete Mail Account: OK");		
			            	 mAccountId = DELETED_ACCOUNT_ACQUIRE;
			         		if (mAccounts.length == 1) {
			        			
			        			checkAccount();
			        		} else if (mAccounts.length > 1) {
			        			
			        			launchAccountOption();
			        		}            	
				        }
				}) 
				.setCancelable(false)
				.show();
			} else {				
				Log.e(LOG_TAG, "Error: launchAccountList: mAccountId = " + mAccountId);
				bNeedRefreshAccount = true;
				launchProviderListScreen();
			}
		}
	 // Starts the account chooser for a result under mWidgetId; bNeedRefreshAccount makes the next
	 // resume re-check the account.
	 protected void launchAccountOption() {
			
		 	bNeedRefreshAccount = true;
		 	Intent intent = new Intent("AccountOption");
		 	intent.setType("com.htc.htcmailwidgets/open");
		 	try {
		 		mHostActivity.startActivityForResult(intent, mWidgetId);
			}
	        catch (ActivityNotFoundException ex) {
	        	Log.e(LOG_TAG, "catch exception: launchAccountOption...");
	        	ex.printStackTrace();
	        }
		}
	 // Opens the composer for the current account; nothing happens without one.
	 protected void composeNewMail() 
		{
			
			if (mAccountId < 0) {
				Log.e(LOG_TAG, "Error: composeNewMail: mAccountId = " + mAccountId);
			}
			else {
				Intent compose_intent = new Intent();
				compose_intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ComposeActivity");
	        	compose_intent.putExtra("cmd", "compose");
	        	compose_intent.putExtra("accountID", mAccountId);
	        	compose_intent.putExtra("SetOrient", "InMail");
	        	try {
	        		mHostActivity.startActivity(compose_intent);
				} 
				catch (ActivityNotFoundException ex) {
					Log.e(LOG_TAG, "catch exception: composeNewMail...");
					ex.printStackTrace();
				}
			}
		}
	 
	 // Shows the reply icon pressed and opens the composer in reply mode for the message.
	 // bReplyMail is set only once the activity has started, and the next resume resets the icon.
	 protected void replyMail(int message_id) 
		{		
		   	
		   if (message_id < 0) {
		       Log.e(LOG_TAG, "Error: replyMail: mAccountId = " + mAccountId + "message id:" + message_id);
		   }
		   else {
		       ((ImageView) mLauncherView.findViewById(R.id.mail_flag)).setImageDrawable(mMailFlagOnDrawable);
		   	
		       Intent reply_intent = new Intent();
		       reply_intent.setData(Uri.parse("content://mail/messages/" + message_id));
		       reply_intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ComposeActivity");
		       reply_intent.putExtra("cmd", "reply");
		       reply_intent.putExtra("accountID", mAccountId);
		       try {
		           mHostActivity.startActivity(reply_intent);
		           bReplyMail = true;
		       } 
		       catch (ActivityNotFoundException ex) {
		           Log.e(LOG_TAG, "catch exception: replyMail...");
		           ex.printStackTrace();
		       }
		   }
		}
	 
	 // Toggles the current mail's flag between 2 and 0 through the provider's addtrack URI while
	 // EAS sync is paused. Any other stored value changes nothing. Only an update of at least one
	 // row is copied into the cache and rebound without a photo refresh, and the cache fill then
	 // restarts. flagFlagMail is lowered again 700 ms later whatever the update returned.
	 protected void markFlag() {	
			// flags are only toggled for protocol 4 accounts
			 
			 if (mAccountProtocol != 4
						|| mAccountId < 0
						|| mCursorCount == 0
						|| mCurrentPosition < 0
						|| bInRefresh)
				return;
			 if (!bIsESAStop) {
					stopEascSync(true);
				}
				int flag = -1;
				int currentFlag = mMailData[mCurrentPosition % CACHE_SIZE].mFlag;
				// For example, a stored flag of 2 writes 0 and a stored 0 writes 2; any other
				// value leaves flag at -1 and skips the update.
				if (currentFlag == 2) {
					flag = 0;
				} else if (currentFlag == 0) {
					flag = 2;
				}
				
				if (flag == 0 || flag == 2) {
					flagFlagMail = true;
					Uri.Builder builder = Uri.parse("content://mail/messages/addtrack").buildUpon();
					builder.appendEncodedPath(String.valueOf(mMailData[mCurrentPosition % CACHE_SIZE].mId));
					ContentValues cv = new ContentValues();
					cv.put("_flags", flag);
					int updateRow = 0;
					try {
						updateRow = mContentResolver.update(builder.build(), cv, null, null);
					}
					catch (Exception ex) {
						Log.e(LOG_TAG, "catch exception: OnSetFlagListener: updateRow = " + updateRow);
						updateRow = -1;
						ex.printStackTrace();
						if (bIsESAStop) {
							stopEascSync(false);
						}
					}
					if (updateRow > 0) {
						mMailData[mCurrentPosition % CACHE_SIZE].mFlag = flag;
						bLoadingCacheData = false;
						bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView(), false);						 
						mHandler.sendEmptyMessage(WHAT_START_GET_CACHE_DATA);
					}

					mHandler.sendEmptyMessageDelayed(WHAT_RESET_FLAG_MAIL_FLAG, DELAY_RESET_FLAG_MAIL_FLAG);
				}
	 }
	 // Opens the mail viewer for the message, passing the row position, the sort order and the
	 // selection of the widget's list. The selection is rebuilt when mWhere is null.
	 protected void launchDetail(int messageId, String account, boolean isExchange) 
		{
			
			if (mAccountId < 0) {
				Log.e(LOG_TAG, "Error: launchDetail: mAccountId = " + mAccountId);
			}
			else if (messageId < 0) {
	            Log.e(LOG_TAG, "Error: launchDetail: messageId = " + messageId);
			}
			else {
	            Uri uri = Uri.parse("content://mail/messages/"+messageId);
	        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        	intent.putExtra("accountID", mAccountId);            	
	        	intent.putExtra("position", mCurrentPosition);
	        	intent.putExtra("sortRule", "_internaldate collate nocase desc, _internaldate desc");
	        	if (mWhere == null) {
	        		
	        		intent.putExtra("where", getWhere(mAccountId, mAccountDefaultFolderId));

	        	} else {
        			intent.putExtra("where", mWhere);
	        	}
	        	
	        	try{
	        		mHostActivity.startActivity(intent);
				}catch(Exception ex){
					Log.e(LOG_TAG, "catch exception: launchDetail...");
		            ex.printStackTrace();
				}
			}
		}
	 // Without an account, shows the panel. Otherwise it pauses EAS sync, sets bInRefresh and runs
	 // the query synchronously through setupCursor, clearing bInRefresh afterwards. A pending
	 // cursor close is dropped first.
	 private void startMessageQuery() {
		 
		 Log.d(LOG_TAG, "startMessageQuery>");
		 if (mAccountId < 0) {
			Log.d(LOG_TAG, "!!!!! NO_ACCOUNT !!!!!");
			bInRefresh = false;
			mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
		 } else {
			if (!bIsESAStop) {
				stopEascSync(true);
			}
			if (mHandler.hasMessages(WHAT_CLOSE_CURSOR)) {
				mHandler.removeMessages(WHAT_CLOSE_CURSOR);
			}
			bInRefresh = true;
			if (mWhere == null) {
				
				mWhere = getWhere(mAccountId, mAccountDefaultFolderId);			
            }
			
			if (mWhere != null || !bInvisible) {		
				 
				setupCursor(getCursor());
				bInRefresh = false;
				
			} else {

				Log.e(LOG_TAG, "Error: showMails: where == null");
				bInRefresh = false;
			}
		}
	}

	    // Records the requested state. A stop is sent at once; a resume is delayed 3 s and
	    // replaced by any later call, so queries close together do not toggle sync.
	    private void stopEascSync(boolean stop) {

	    	Log.d(LOG_TAG, "stopEascSync: " + stop);
	    	mHandler.removeMessages(MSG_ON_RESUME_EASC_SYNC);
	    	mHandler.removeMessages(MSG_ON_STOP_EASC_SYNC);
	    	bIsESAStop = stop;
	    	if (stop) {
	    		mStopSync.forceStop(); // at once: the query that follows runs in this same message
	    	} else {
	    		mHandler.sendEmptyMessageDelayed(MSG_ON_RESUME_EASC_SYNC, DELAY_ON_RESUME_EASC_SYNC);
	    	}
	    }
	    
	    // Turns a fresh query into the next set of pages. No rows, or a hidden widget, resets
	    // count and row and, for an empty result, shows the empty panel. A result with the same
	    // count as the one shown is discarded. Otherwise the new row is worked out, the current
	    // row and its neighbours are read into mMailDataNew, and MSG_WIDGET_BIND_VIEW_IN_FIRST
	    // swaps them in.
	    private void setupCursor(Cursor cursor) {

	    	if (bInvisible && cursor.isClosed()) {
				
	    		if (bIsESAStop) {
					stopEascSync(false);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} else if (bInvisible || cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {				
					Log.d(LOG_TAG, "onQueryComplete: NO MAIL");
					mHandler.removeMessages(WHAT_CLOSE_CURSOR);
					mHandler.sendEmptyMessage(WHAT_CLOSE_CURSOR);
				mCurrentPosition = -1;
				mCursorCount = 0;
				// Only an empty result shows the empty panel and clears the unread badge; a hidden
				// widget or a missing cursor just resets count and row.
				if (cursor != null && cursor.getCount() == 0) {					
					bHasMail = false;
					mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, -1, 0));
				}
			} else {
				getColumnIndex(cursor);
				cursor.moveToFirst();
				bHasMail = true;
				mCursorCountNew = cursor.getCount();
				int diff;
				// Rows are newest first, so new mail pushes the shown one down by the growth. For
				// example, showing row 3 of 10, a query with 12 rows opens at row 5.
				if (mCursorCount > 0) {
					
					diff = mCursorCountNew - mCursorCount;
					// An unchanged row count is treated as no change: the new cursor is closed and
					// the shown pages are kept.
					if (diff == 0) {
						
						if (bIsESAStop) {
							stopEascSync(false);
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PANEL);
						return ;
					}
					// The jump request is used up by this query.
					if (bNeedJumpToFirstMail) {
						mCurrentPositionNew = 0;
						bNeedJumpToFirstMail = false;    		
					} else {					
						mCurrentPositionNew = mCurrentPosition + diff;
					}
					
				} else {				
					mCurrentPositionNew = 0;
				}
				long internaldate = cursor.getLong(_col_internaldate);
					Log.d(LOG_TAG, "internaldate = " + internaldate + ", mFirstMessageInternaldate = " + mFirstMessageInternaldate);
				// A first row newer than any seen so far means new mail. It becomes the remembered
				// mail and the shifted row is kept; otherwise the remembered mail is searched by
				// id. The first query after start always takes this branch, since the stored date
				// starts at 0.
				if (internaldate > mFirstMessageInternaldate) {
					mFirstMessageInternaldate = internaldate;
					mMessageId = cursor.getInt(_col_id);
					mMessageInternaldate = internaldate;
				} else {
					if (mMessageId >= 0) {
						mCurrentPositionNew = getPosition(cursor, mMessageId, mMessageInternaldate);
					}
				}		
				Log.d(LOG_TAG, "mCurrentPositionNew = " + mCurrentPositionNew + 
						", mMessageId = " + mMessageId + ", mMessageInternaldate = " + mMessageInternaldate);
				// A failed search or an out-of-range shift falls back to the newest mail.
				if (mCurrentPositionNew < 0 || mCurrentPositionNew >= cursor.getCount()) {
                   	
					mCurrentPositionNew = 0;
					mMessageId = -1;
				}

	    	    // Every scratch slot is marked stale, so only the three rows read here count as
	    	    // cached until the background fill runs.
	    	    for (int i = 0; i < CACHE_SIZE; ++i) {
	    	    	
	    	    	mMailDataNew[i].mReady = false;    	    	    
	    	    }
				getMailData(cursor, mCurrentPositionNew, mMailDataNew);
				if ((mCurrentPositionNew + 1) < mCursorCountNew) {
					getMailData(cursor, mCurrentPositionNew + 1, mMailDataNew);
                   	mNextNew = mMailDataNew[(mCurrentPositionNew + 1) % CACHE_SIZE];
				}
				if ((mCurrentPositionNew - 1) >= 0) {
					getMailData(cursor, mCurrentPositionNew - 1, mMailDataNew);
                   	mPrevNew = mMailDataNew[(mCurrentPositionNew - 1) % CACHE_SIZE];
				}
				
				mUiHandler.sendEmptyMessage(MSG_WIDGET_BIND_VIEW_IN_FIRST);
			}
	    	
	    	if (cursor != null && !cursor.isClosed()) {
	    		cursor.close();
			}

			if (bIsESAStop) {
				stopEascSync(false);
			}
		}
	    
	    // binary search of the message id in the cursor
	    private int getPosition(Cursor cursor, int id, long internaldate) {
	    	
	    	// Moves high below mid when the wanted id is larger and low above it when smaller, so
	    	// it expects ids to fall as rows go down. Example with ids 50, 40, 30, 20 and a count
	    	// of 4, seeking 40: mid 2 holds 30, so high becomes 1; mid 0 holds 50, so low becomes
	    	// 1; mid 1 matches. It returns -1 when the range closes or a row cannot be reached,
	    	// and internaldate is not used.
	    	boolean finish = false;
	    	int mid = 0, midId = 0;
	    	for (int low = 0, high = mCursorCount; ;) {
	    		
	    		mid = (low + high) / 2;
	    		if (cursor.moveToPosition(mid)) {
					
	    			midId = cursor.getInt(_col_id);
	    			if (id == midId) {
	    				
	    				finish = true;
					} else {
						if (low >= high) {
							mid = -1;
							finish = true;
						} else if (id > midId) {
							high = mid;
							high -= 1;
						} else if (id < midId) {
							low = mid;
							low += 1;
						}
					}

				} else {
					
					mid = -1;
					finish = true;
				}				
	    		if (finish) {
					break;
				}
			}
	    	return mid;
		}
		
	    // Queries the messages with mWhere, newest _internaldate first, and returns null without a
	    // selection. Each call opens a new cursor, which the caller must close.
	    private Cursor getCursor() {
	    	
			Cursor c = null;
			if (mWhere == null) {
				
			} else {
				String order = "_internaldate desc";
				c = mContentResolver.query(MailUtils.sMessagesURI, MailUtils.sMAIL_PROJECTION,                		
						mWhere, null, order);
			}
			return c;
		}
		
	    // Builds the mail selection for the account's default mailbox, excluding locally deleted
	    // ids. Example: account 5, mailbox 12 and deleted ids 7 and 9 give '( _account=5 AND
	    // _del=-1 AND _mailboxId=12 AND _id!=7 AND _id!=9)'. Without a mailbox it returns null and
	    // retries the account check in 500 ms.
	    private String getWhere(long accountId, int defaultfolderid) {
	    	
			String where;
			long mailboxId = MailUtils.getDefaultMailBoxId(mResContext, accountId, mAccountDefaultFolderId);
			if (mailboxId < 0) {
				
				Log.e(LOG_TAG, "Error: getWhere: accountId = " + accountId + ", mailboxId = " + mailboxId);
				mHandler.sendEmptyMessageDelayed(WHAT_START_CHECK_ACCOUNT, 500);
				where = null;
			} else {
				where = "( _account=" + accountId + " AND _del=-1" + " AND _mailboxId=" + mailboxId;
				String selection = "";
				for (int i=0; i<mDeleteMailArrayList.size(); i++){
					selection = selection + " AND _id!=" + mDeleteMailArrayList.get(i);
				}
				selection = selection + ")";
				where = where + selection;
				Log.d(LOG_TAG, "getWhere: where = " + where);
			}
			
			return where;
		}
		
	    // Persists the account as four string properties through the host; a full database is
	    // logged and otherwise ignored.
	    private void setAccountProperties(String sId, String sName, String sProtocol, String sDefaultFolder)
		{

			Log.e(LOG_TAG, "setAccountProperties: " +
					sId + ", " + sName + ", " + sProtocol);
			
			Properties props = new Properties();
			
			props.setProperty("ACCOUNT_ID", sId);
			props.setProperty("ACCOUNT_NAME", sName);
			props.setProperty("ACCOUNT_PROTOCOL", sProtocol);
			props.setProperty("ACCOUNT_DEFAULTFOLDER", sDefaultFolder);
			
			try {
				mHost.store(props);
            }
            catch(SQLiteFullException ex) {
            	Log.e(LOG_TAG, "catch exception: setAccountProperties...");
            	ex.printStackTrace();
            	
            }
		}
		
		// Restores the account from the host's stored properties. Unparsable folder, protocol and
		// id values fall back to 1, 0 and -1. Absent or empty values leave the fields unchanged,
		// except the name, which is always copied.
		private void getAccountProperties() 
		{
			Properties props = mHost.load();
			if (props != null) {
				mAccountName = props.getProperty("ACCOUNT_NAME");
				String sDefaultFolder = props.getProperty("ACCOUNT_DEFAULTFOLDER");
				if (sDefaultFolder != null && sDefaultFolder.length() > 0) {
					
					try {
						mAccountDefaultFolderId = Integer.parseInt(sDefaultFolder);
					}
					catch(NumberFormatException e) {
						mAccountDefaultFolderId = 1;
					}
				}
				String sProtocol = props.getProperty("ACCOUNT_PROTOCOL");
				if (sProtocol != null && sProtocol.length() > 0) {
					
					try {
						mAccountProtocol = Integer.parseInt(sProtocol);
					}
					catch(NumberFormatException e) {
						mAccountProtocol = 0;
					}
				}
				String sId = props.getProperty("ACCOUNT_ID");
				if (sId != null && sId.length() > 0) {
					
					long accountId = -1;
					try {
						accountId = Long.parseLong(sId);					
					}
					catch(NumberFormatException e) {
						
					}
					mAccountId = accountId;
				}
				Log.d(LOG_TAG, "getAccountProperties: mAccountId = " + mAccountId + 
						", mAccountName = " + mAccountName + ", mAccountProtocol = " + mAccountProtocol + ", mDefaultFolder = " + mAccountDefaultFolderId);			
			}	
		}

		// Copies an account record into all current account fields, including mAccountId.
		private void getAccountProperties(MailUtils.Account account) 
		{
			
			mAccountId = account.id;
			mAccountName = account.desc;			
			mAccountProtocol = account.protocol;
			mAccountDefaultFolderId = account.defaultfolderid;

		}
		
		// Opens the sender's contact for the given cache slot. It stops the cache fill first and
		// does nothing when the mail has no contact.
		protected void launchContactCard(int idx) {
	    	
	    	
			if (mAccountId < 0) {
				Log.e(LOG_TAG, "Error: launchContactCard: mAccountId = " + mAccountId);
			}
			else {

		    	bLoadingCacheData = false;
		    	int contactId = mMailData[idx].mContactId;
		    	if (contactId >= 0) {
		    		
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
					try {
						mHostActivity.startActivity(intent);
					}
					catch(ActivityNotFoundException ex) {
						Log.e(LOG_TAG, "catch exception: launchContactCard...");
						ex.printStackTrace();
					}
				}
			}
		}		

	    // Shows the delete icon pressed (true) or at rest (false) on the current page only.
	    private void setMailStatus(boolean isDelete) {

	    	if (mViewSwitcher != null) {
	    		
		    	if (isDelete) {    		
		    		
		        	((ImageView) mViewSwitcher.getCurrentView().findViewById(R.id.mail_delete)).setImageDrawable(mMailDeletePressDrawable);
				} else {    		
					((ImageView) mViewSwitcher.getCurrentView().findViewById(R.id.mail_delete)).setImageDrawable(mMailDeleteDrawable);
				}
			}
	    	
		}
		
	    // Creates both 81-slot buffers, then loads drawables and finds views before anything calls
	    // makeView. It then builds the gesture handling and pages, wires the buttons and shows a
	    // zero unread count.
	    private void initPanel() {

			mInflater = (LayoutInflater) mResContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMailData = new MailData[CACHE_SIZE];
			for (int i = 0; i < CACHE_SIZE; ++i) {
				
				mMailData[i] = new MailData();		    	    
			}
			mMailDataNew = new MailData[CACHE_SIZE];
	    	for (int i = 0; i < CACHE_SIZE; ++i) {
	    		mMailDataNew[i] = new MailData();	    	    
	        }	    	
	    	
			setDrawable();
			getViewInLayout();
			setManipulateInterpolator();
			setWelcomeMail();
			setDeleteMail();
			setFlagMail();
			setActionBar();
			setHintArea();
			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, 0, 0));

			contact_area_y = mResContext.getResources().getInteger(R.integer.contact_area_y);

			if (bIsESAStop) {
				stopEascSync(false);
			}
			
		}
	    
	    // Loads the drawables shared by every page that makeView builds; the paper drawables have
	    // dithering turned off.
	    public void setDrawable() {
	    	
	   	    mMailPaperRotDrawable = mResContext.getResources().getDrawable(R.drawable.common_mail_paper_rot);	   	   	   		
	   	    mMailPaperRotDrawable.setDither(false);
	   	    mMailPaperDrawable = mResContext.getResources().getDrawable(R.drawable.common_mail_paper);
	   	 mMailPaperDrawable.setDither(false);
	   	    mPhotoFrameDrawable = mResContext.getResources().getDrawable(R.drawable.mail_photo_base);
	   	       	    mUnreadDrawable = mResContext.getResources().getDrawable(R.drawable.mail_unread);    
	 
   	    mMailDeleteDrawable = mResContext.getResources().getDrawable(R.drawable.mail_delete);
   	    mMailDeletePressDrawable = mResContext.getResources().getDrawable(R.drawable.mail_delete_press);

   	    mMailFlagOffDrawable = mResContext.getResources().getDrawable(R.drawable.replay_icon_rest);
   	    mMailFlagOnDrawable = mResContext.getResources().getDrawable(R.drawable.replay_icon_press);

   	    mMailDividerDrawable = mResContext.getResources().getDrawable(R.drawable.mail_divider);
   	    mMailSeparatorLeftDrawable = mResContext.getResources().getDrawable(R.drawable.mail_separators_left);
   	    mMailSeparatorRightDrawable = mResContext.getResources().getDrawable(R.drawable.mail_separators_right);

	    }
	    
	    private void getViewInLayout() {
			
			mAnimBackground = mLauncherView.findViewById(R.id.anim_background);
			mWelcomeMail = (RelativeLayout) mLauncherView.findViewById(R.id.welcome_mail);
			mHintArea = (TextView) mLauncherView.findViewById(R.id.hint_area);
			mNoMailAccount = (TextView) mLauncherView.findViewById(R.id.no_mail_account_text);
			mNoMailText = (TextView) mLauncherView.findViewById(R.id.no_mail_text);				
			mDeleteDelegate = mLauncherView.findViewById(R.id.mail_delete_delegate);
			mFlagDelegate = mLauncherView.findViewById(R.id.mail_flag_delegate);
			mCurrentOfAll = (TextView) mLauncherView.findViewById(R.id.no_of_all); 
			mActionBar = (ActionBar) mLauncherView.findViewById(R.id.task_bar);
			mActionBarDelegate = mLauncherView.findViewById(R.id.task_bar_delegate);
			mViewSwitcher = (SingleInMultiOutAnimator) mLauncherView.findViewById(R.id.item_switcher);		
		}
	    
	    // Adds a page as the welcome card with the delete and reply controls hidden; a tap starts
	    // account selection only while no account is set.
	    private void setWelcomeMail() {

	    	mWelcomeMail.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (mAccountId < 0) {	
		    								    		
								launchAccountList();
							}
						}
					});
	    	mWelcomeMail.setOnLongClickListener(mOnLongClickListener);	    	    			
			mWelcomeMail.addView(makeView());
			mWelcomeMail.getChildAt(0).findViewById(R.id.mail_delete).setVisibility(View.INVISIBLE);
			mWelcomeMail.getChildAt(0).findViewById(R.id.mail_delete_separator).setVisibility(View.INVISIBLE);
	    	mWelcomeMail.getChildAt(0).findViewById(R.id.mail_flag).setVisibility(View.INVISIBLE);
			mWelcomeMail.getChildAt(0).findViewById(R.id.mail_flag_separator).setVisibility(View.INVISIBLE);

		}
	    
	    // Builds the delete-button listener. It refuses while nothing is shown, during a delete or
	    // during a refresh, and a second tap during a delete of the same mail ends the delete
	    // state. Otherwise it presses the icon, stops the cache fill and records the mail's id and
	    // unread state. Without confirmation MSG_DELETE_MAIL is sent at once. With confirmation a
	    // dialog sends it on OK, while cancel or a dismissing key restores the icon and restarts
	    // caching.
	    private void setDeleteMail() {
	    	
	    	mOnDeleteListener = new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
	    	    	        		
	        		if (mAccountId < 0 || mCursorCount == 0 || mCurrentPosition < 0) {
	    	    		
		        		setMailStatus(false);   	
	    	    		return;	        			
	    	    	} 
	        		if (bInDeleteMail || bInRefresh) {        			
	            		if (bInDeleteMail) {
	            			Log.e(LOG_TAG, "mOnDeleteListener ... in Delete Mail ... Quit");
	        				if (mDeleteMailId == mLastDeleteMailId) {
	        					bInDeleteMail = false;
	        				}
						}
	            		if (bInRefresh) {
	            			Log.e(LOG_TAG, "mOnDeleteListener ... in Refresh ... Quit");
						}
	            		setMailStatus(false);  
	        			return;
					}
	        		Log.d(LOG_TAG, "mOnDeleteListener...");
	        		bLoadingCacheData = false;        		
	        		setMailStatus(true);
	        		final int idx = mCurrentPosition % CACHE_SIZE;
	        		mDeleteMailId = mMailData[idx].mId;
	        		isUnread = mMailData[idx].mIsUnread;
	        		
	        		if (!mDeleteConfirmation) {
	        			
	        			Log.d(LOG_TAG, "delete without confirm>");
	        			if (mCursorCount >= 0) {
		        			bInDeleteMail = true;
		        			if (isUnread) {
								mDeletedUnreadMailCount ++;
							}
		        			mDeleteHandler.sendMessage(mDeleteHandler.obtainMessage(MSG_DELETE_MAIL, mDeleteMailId, 0));
		        		}
	        		} else {	        			

						mDeleteDlg = mHostActivity.newHtcAlertDialogBuilder()
												.setTitle(mMailData[idx].mSubject)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(mResContext.getResources().getString(R.string.DelMail))				
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
		            	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            	            Log.d(LOG_TAG, "Delete Mail: onKey: keyCode = " + keyCode);
		            	            switch (event.getKeyCode()){
		            	                    case KeyEvent.KEYCODE_DPAD_UP:
		            	                    case KeyEvent.KEYCODE_DPAD_DOWN:
		            	                    case KeyEvent.KEYCODE_DPAD_LEFT:
		            	                    case KeyEvent.KEYCODE_DPAD_RIGHT:
		            	                    case KeyEvent.KEYCODE_DPAD_CENTER:
		            	                    case KeyEvent.KEYCODE_ENTER:
		            	                    case KeyEvent.KEYCODE_MENU:
		            	                    	break;
		            	                    default:
		            	                    	setMailStatus(false);        		
				        	                	bInDeleteMail = false;
				        	                	mHandler.sendEmptyMessage(WHAT_START_GET_CACHE_DATA);
		            	            	    dialog.dismiss();
				        	                    mDeleteDlg = null;
				        	                    mWidgetHwnd = null;
		            	            }
		            	            return false;
		            	        }})
							.setNegativeButton(mResContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                					                
		                        public void onClick(DialogInterface dialog, int which) {
		                        	
		                            Log.d(LOG_TAG, "Delete Mail: Cancel");
		            	        	setMailStatus(false);        		
		            	        	bInDeleteMail = false;
		            	        	mHandler.sendEmptyMessage(WHAT_START_GET_CACHE_DATA);
		                        }
		        	})							                
							.setPositiveButton(mResContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		                					                
		                        public void onClick(DialogInterface dialog, int button) {
		                        	
                	        		if (mCursorCount >= 0) {
                	        			
    		        	        	bInDeleteMail = true;		        	        	
			        	        	if (isUnread) {
										mDeletedUnreadMailCount ++;
									}
            	        			mDeleteHandler.sendMessage(mDeleteHandler.obtainMessage(MSG_DELETE_MAIL, mDeleteMailId, 0));
                	        		}
		                        }

		            		}) 
		            		.setCancelable(false)
		            		.create();

	        			// The window reference marks the dialog as open for onNotifyWidgetPause;
	        			// if showing fails, both references are dropped.
	        			mWidgetHwnd = mDeleteDlg.getWindow();
	    	        	if (mWidgetHwnd != null) {
	    	      		try  {
		            	  mDeleteDlg.setCanceledOnTouchOutside(false);
		        	  mDeleteDlg.show();      	      	      			
	    	        	}
	    	            catch (Exception ex) {
		            		mDeleteDlg = null;
	    	                mWidgetHwnd = null;   		
	    	        	}
	    	  		} 
				}
				}
		};
	    	
	    	mDeleteDelegate.setOnClickListener(mOnDeleteListener);
	    	mDeleteDelegate.setOnLongClickListener(mOnLongClickListener);
		}
	    
	    // Wires the flag area to reply to the shown mail; long presses go to the host.
	    private void setFlagMail() {
	    	
	    	mOnSetFlagListener = new View.OnClickListener() {
				@Override
	            public void onClick(View v) {
	    	        		
	        		if (mAccountId < 0)
	        			Log.e(LOG_TAG, "Error: replyMail: mAccountId = " + mAccountId);
	        		else if (mCurrentPosition >= 0) {	        			
	        			replyMail(mMailData[mCurrentPosition % CACHE_SIZE].mId);
	        		}
				}	
	    	};
	    	
	    	mFlagDelegate.setOnClickListener(mOnSetFlagListener);
	    	mFlagDelegate.setOnLongClickListener(mOnLongClickListener);
		}	 

	    // The left side opens the mail list and the right side composes a mail, both only with an
	    // account; long presses on either side go to the host.
	    private void setActionBar() {
	    	
			mActionBar.setCountIndicatorVisibility(View.INVISIBLE);
	        mActionBar.setOnClickListener(new ActionBar.OnPanelClickListener() {
	        	
				@Override
				public void onLeftClick() {
					
					if (mAccountId >= 0) {
            			
						launchMailList();
            		}
				}

				@Override
				public void onRightClick() {
					
					if (mAccountId >= 0) {
                    	
						composeNewMail();
                    }
				}
	        });

	        mActionBar.setOnLongClickListener(new ActionBar.OnPanelLongClickListener() {

				@Override
				public boolean onLeftLongClick() {
					
					return emulateLongClickOnLauncher();
				}

				@Override
				public boolean onRightLongClick() {
					
					return emulateLongClickOnLauncher();
				}
	        });
	        mActionBarDelegate.setOnLongClickListener(mOnLongClickListener);
		}

	    
	    // action bar icons come from the HTC framework resources; index 0 is the left button, 1 the right one
	    public void setActionBarStatus() {

	    	// Without an account both buttons are disabled at alpha 51 of 255, about 20% opacity,
	    	// and the delegate view is made visible. With one they are enabled and fully opaque,
	    	// and the delegate is removed from layout.
	    	if (mAccountId < 0) {
			    mActionBarDelegate.setVisibility(View.VISIBLE);
	            mActionBar.setIcon(mResContext.getResources().getDrawable(33686010).mutate(), 0);
	            mActionBar.setIcon(mResContext.getResources().getDrawable(33685884).mutate(), 1);
	            mActionBar.getLeftButton().setEnabled(false);
	            mActionBar.getRightButton().setEnabled(false);
	            mActionBar.getLeftButton().setAlpha(51);
	            mActionBar.getRightButton().setAlpha(51);
			}
			else {
				mActionBarDelegate.setVisibility(View.GONE);
	            mActionBar.setIcon(mResContext.getResources().getDrawable(33686010).mutate(), 0);
	            mActionBar.setIcon(mResContext.getResources().getDrawable(33685884).mutate(), 1);
	            mActionBar.getLeftButton().setEnabled(true);
	            mActionBar.getRightButton().setEnabled(true);
	            mActionBar.getLeftButton().setAlpha(255);
	            mActionBar.getRightButton().setAlpha(255);
			}
		}
	    
	    // Stores the count, clamping negatives to 0, and shows it only with an account: 1 to 99 as
	    // the number, 100 or more as '99+', and 0 hidden. For example, 150 shows '99+'.
	    public void updateActionBar(int unread) {
	    	
			mainUnread = (unread >= 0) ? unread : 0;			
			setActionBarStatus();
			if (mAccountId < 0) {
				
				mActionBar.setCountIndicatorVisibility(View.INVISIBLE);
				mActionBar.setCountIndicator(0);
			} else {
				
				mActionBar.setCountIndicatorVisibility(mainUnread > 0 ? View.VISIBLE : View.INVISIBLE);		
				if (mainUnread > 0) {
					if (mainUnread < 100) {
						mActionBar.setCountIndicator(mainUnread);
					} else {						
						mActionBar.setCountIndicator("99+");
					}
				} else {
					mActionBar.setCountIndicator(0);
				}			
			}
	    }
	    
	    // The hint text starts account selection only while no account is set; long presses go to
	    // the host.
	    private void setHintArea() {

			mHintArea.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							if (mAccountId < 0) {	
								
								launchAccountList();
							}
						}
					});
			mHintArea.setOnLongClickListener(mOnLongClickListener);	    	    	    	    			
		}
	    
	    // Shows the loading text without the spinner; showLoadMessages shows both and
	    // hideLoadMessage removes both.
	    private void stopLoadMessages() {
	    	mLauncherView.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
	    	mLauncherView.findViewById(android.R.id.progress).setVisibility(View.GONE);
			((TextView) mLauncherView.findViewById(R.id.loadingText)).setText(" " + mResContext.getResources().getString(R.string.loading_label));
		}
	    
	    private void showLoadMessages() {
	    	mLauncherView.findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
	    	mLauncherView.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			((TextView) mLauncherView.findViewById(R.id.loadingText)).setText(" " + mResContext.getResources().getString(R.string.loading_label));
		}
	    
	    private void hideLoadMessage() {
	    	mLauncherView.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
	    	mLauncherView.findViewById(android.R.id.progress).setVisibility(View.GONE);
		}
	    
	    // Chooses what the widget shows. With no account it fills the welcome card from an
	    // operator preset bundle when one exists, using a body for no accounts or several. With
	    // exactly one account it only sets bNeedRefreshAccount and returns before touching views.
	    // A deleted account shows a notice and reverts to no account. With an account and mails,
	    // the pages and counter appear and the unread count is queried. With none, the empty text
	    // appears, or progress when the last query had mail.
	    private void showPanel() {

	    	hideLoadMessage();
	    	if (mAccountId < 0) {
            	
            	if (mAccountId == DEFAULT_NO_ACCOUNT) {
            		
            		Log.d(LOG_TAG, "showPanel: DEFAULT_NO_ACCOUNT");	            		
            		mHintArea.setText("");
	            	
            		Bundle operatorPreset = getCustomizationData(mHostActivity);    
	            	mWelcome.mFrom = (operatorPreset == null ) ? 
	            					mResContext.getResources().getString(R.string.welcome_from) : operatorPreset.getString("welcome_from");
            		
            		mWelcome.mDate = System.currentTimeMillis();
            		mWelcome.mDateString = getDateString(mWelcome.mDate);
            		
            		mWelcome.mSubject = (operatorPreset == null ) ? 
            						mResContext.getResources().getString(R.string.welcome_subject) : operatorPreset.getString("welcome_subject");            		
            		mWelcome.mContactId = 0;
            		
            		if (mAccounts == null || mAccounts.length == 0) {	                		
	                	
	                	mWelcome.mBody = (operatorPreset == null ) ? 
	                								mResContext.getResources().getString(R.string.welcome_body_no_account) : operatorPreset.getString("welcome_body_no_account");
			        } else if (mAccounts.length > 1) {
			        	mWelcome.mBody = (operatorPreset == null ) ? 
			        					mResContext.getResources().getString(R.string.welcome_body_multiple_account) : operatorPreset.getString("welcome_body_multiple_account");
					} else if (mAccounts.length == 1) {
			        	bNeedRefreshAccount = true;
			        	return;
					}
            		
            		Bitmap operatorIcon = null;
	            	if (operatorPreset != null) {
	            		
	            		String path = operatorPreset.getString("operator_icon_widget");
	            		if (!TextUtils.isEmpty(path)) {
                            operatorIcon = BitmapFactory.decodeFile(path);
	            		}
	            		// A preset without a usable icon hides the welcome photo.
	            		if (operatorIcon == null) {
							
	            			mWelcome.mContactId = -1;
	            		}
					}
	            	mWelcome.mReady = true;
		    		bindView(mWelcome, mWelcomeMail.getChildAt(0), operatorIcon);
		    		mWelcomeMail.setVisibility(View.VISIBLE);
		    		mNoMailAccount.setText("");
		    		mNoMailAccount.setVisibility(View.INVISIBLE);
		    		mNoMailText.setText("");
		    		mNoMailText.setVisibility(View.INVISIBLE);
		    		mHintArea.setVisibility(View.INVISIBLE);
				} else if (mAccountId == DELETED_ACCOUNT) {
					Log.d(LOG_TAG, "showPanel: DELETED_ACCOUNT");
					mWelcomeMail.setVisibility(View.GONE);
					mNoMailAccount.setText(R.string.default_label);
					mNoMailAccount.setVisibility(View.VISIBLE);
		    		mNoMailText.setText(R.string.account_has_been_deleted);
		    		mNoMailText.setVisibility(View.VISIBLE);
		    		mHintArea.setVisibility(View.VISIBLE);
		    		// Reverting to DEFAULT_NO_ACCOUNT lets the next check pick an account.
		    		mAccountId = DEFAULT_NO_ACCOUNT;
		    		bNeedRefreshAccount = true;
				}
            	mViewSwitcher.setVisibility(View.GONE);
            	mAnimBackground.setVisibility(View.INVISIBLE);
        	    mCurrentOfAll.setVisibility(View.INVISIBLE);
        	    mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, -1, 0));
			} else {
	        	Log.d(LOG_TAG, "showPanel: Got Account");
	        	mWelcomeMail.setVisibility(View.GONE);	        	
				
	        	if (mCursorCount > 0) {
	        		
	        		Log.d(LOG_TAG, "showPanel: Got Account -- Got mail");
	        		mHintArea.setVisibility(View.INVISIBLE);
	        		mNoMailAccount.setVisibility(View.INVISIBLE);
	        		mNoMailAccount.setText("");
	        		mNoMailText.setVisibility(View.INVISIBLE);
	        		mNoMailText.setText("");
	        		mCurrentOfAll.setVisibility(View.VISIBLE);
	        		mViewSwitcher.setVisibility(View.VISIBLE);
	        		mHandler.sendEmptyMessage(WHAT_QUERY_UNREAD_MAIL);
	        	} else {
	        		Log.d(LOG_TAG, "showPanel: Got Account -- No Mail");
	        		if (!bHasMail) {
	        			mHintArea.setVisibility(View.VISIBLE);
	        			mNoMailAccount.setText(mAccountName);
	        			mNoMailAccount.setVisibility(View.VISIBLE);
	        			mNoMailText.setText(R.string.empty_msg);
	        			mNoMailText.setVisibility(View.VISIBLE);
	        			mCurrentOfAll.setVisibility(View.INVISIBLE);
						mViewSwitcher.setVisibility(View.GONE);
						mAnimBackground.setVisibility(View.INVISIBLE);
					} else {
						mUiHandler.sendEmptyMessage(MSG_WIDGET_SHOW_PROGRESS);
					}
	        		mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_UPDATE_ACTIONBAR, -1, 0));
	        	}				
			} 
	        setActionBarStatus();
	        mHostActivity.enableScroll(true);	           	
		}
	    
	  // vertical drags drive the page switch animation through ManipulateInterpolator
    private void setManipulateInterpolator() {

        // Builds the page-switch machinery. Two animation pairs are driven by one interpolator,
        // and a gesture detector starts, follows and cancels page switches. A touch listener on
        // the root picks the new neighbours when the finger lifts, and the two switcher pages are
        // added last.
        mInterpulator = new ManipulateInterpolator();
        mInterpulator.setOnInterpolatorListener(mListener);
        mAnimations[0][0] = AnimationUtils.loadAnimation(mResContext, R.anim.single_top_out);
        mAnimations[0][1] = AnimationUtils.loadAnimation(mResContext, R.anim.multi_bottom_in_01);
        for (int i = 0; i < mAnimations[0].length; ++i) {
        	mAnimations[0][i].setInterpolator(mInterpulator);
        }        

        mAnimations[1][0] = AnimationUtils.loadAnimation(mResContext, R.anim.single_top_in);
        mAnimations[1][1] = AnimationUtils.loadAnimation(mResContext, R.anim.multi_bottom_out_01);
        for (int i = 0; i < mAnimations[1].length; ++i) {
        	mAnimations[1][i].setInterpolator(mInterpulator);
        }
        
         // input analyzer for animation
        mGestureDector = new GestureDetector(mResContext, new GestureDetector.SimpleOnGestureListener() {
            
        			@Override
            		public boolean onDown(MotionEvent e) {

        				// Get down but not know scroll up or down yet
        				mIsFling = false;
        				mInNext = 0;
        				return true;    		    
                    }
        			
        			@Override
        			public boolean onScroll(MotionEvent e1, MotionEvent e2,
        					float distanceX, float distanceY) {

        				// Get down and know scroll up or down
        				
        				if (e1 == null || e2 == null) {

        					return false;
        				}
        				
        				float offsetY = e2.getY() - e1.getY();

        				// Movements of 3 px or less, and anything after a fling, are absorbed.
        				if (mIsFling || Math.abs(offsetY) <= 3) {
							return true;
						}
        				
        				if (!mInManipulation) {

                			float offsetX = e2.getX() - e1.getX();
                			if (Math.abs(offsetX / offsetY) > SCROLL_DEGREES_THRESHOLD) {
                				
	        					return true;
							} else {

								short io;								
								// Dragging up (negative offset) moves to the next, older mail and
								// dragging down to the previous one; at either end the gesture is
								// declined. The row changes before the animation, so the counter
								// and the remembered mail follow at once.
								if (offsetY < 0 && mCurrentPosition < mCursorCount - 1) {
									
									mInNext = -1;
									io = 0;
									++mCurrentPosition;
								} else if (offsetY > 0 && mCurrentPosition > 0) {
									
									mInNext = 1;
									io = 1;
									--mCurrentPosition;
								} else {

					            	mInNext = 0;
										return false;
								}
								mMessageId = mMailData[mCurrentPosition % CACHE_SIZE].mId;
								mMessageInternaldate = mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;
								bLoadingCacheData = false;
								mHandler.removeMessages(WHAT_START_GET_CACHE_DATA);

								mAnimBackground.setVisibility((mCurrentPosition == mCursorCount - 1 || 
										(mInNext == 1 && mCurrentPosition == mCursorCount - 2)) 
										? View.INVISIBLE : View.VISIBLE);
								mCurrentOfAll.setText((mCurrentPosition + 1) + " / " + mCursorCount);
	    	        			if (sPROFILE) {
									Debug.startMethodTracing("/data/mailwidget.trace");
								}				    	        	
								mHandler.removeMessages(WHAT_FINISH_ANIMATION);
								
				    	        mInManipulation = true;
				    	        inAnimation = true;
				
				    	        mIO = io;
				    	        mInterpulator.reset(mInNext < 0);
				    	        mInterpulator.setCurrentInterpolation(Math.abs(offsetY));
				        	    mHostActivity.enableScroll(false);
				        	    // Durations are set again on every switch, because
				        	    // onInterpolatorEnd scaled them to zero.
				        	    for (int i = 0; i < mAnimations[mIO].length; ++i) {
					        	    mAnimations[mIO][i].setDuration(TAP_DURATION);
				        	    }
				        	    mViewSwitcher.setSingleInMultiOutAnimation(mAnimations[mIO]);
				        	    
				        	    if (mIO == 0) {
		                        	// If the neighbour is mBlank but the new row's slot is ready,
		                        	// that slot is bound instead.
		                        	if (mNext.mPosition < 0 &&
		                        			mMailData[mCurrentPosition % CACHE_SIZE].mReady) {
		                        			
		                        			mNext = mMailData[mCurrentPosition % CACHE_SIZE];
		                        	}
									bindView(mNext,	mViewSwitcher.getNextView());
		                        	mViewSwitcher.showNext();
			                    } else {
		                        	if (mPrev.mPosition < 0 && 
		                        			mMailData[mCurrentPosition % CACHE_SIZE].mReady) {
		                        			
		                        			mPrev = mMailData[mCurrentPosition % CACHE_SIZE];
		                        	}
		                        	bindView(mPrev,	mViewSwitcher.getNextView());
		                        	mViewSwitcher.showPrevious();
								}
        					}
        				} else if (mInNext * (int) offsetY > 0) {
        					
                            // Only movement in the switch's own direction advances the animation;
                            // dragging back does not.
                            mInterpulator.setCurrentInterpolation(Math.abs(offsetY));
        				} 
                        return true;
            		}

            		@Override
            		public boolean onFling(MotionEvent e1, MotionEvent e2,
            				float velocityX, float velocityY) {

                            mIsFling = true;
                            mInterpulator.finish();
                        
                        // A fling against the switch direction faster than 80 cancels it. For
                        // example, while going to the next mail (upward drag), a downward velocity
                        // above 80 restores the previous row.
                        if ((mInNext < 0 && velocityY > CANCEL_VELOCITY_Y) ||
                                (mInNext > 0 && velocityY < -CANCEL_VELOCITY_Y)) {

                            cancelScrolling();
                        }
                        return true;
            		}
            			
            		@Override
            		public void onLongPress(MotionEvent e) {

                        if (!inAnimation) {
                        	emulateLongClickOnLauncher();
                        }
                    }

            		@Override
            		public boolean onSingleTapUp(MotionEvent e) {
            			
            			// Taps at or above contact_area_y open the sender's contact and lower taps
            			// open the mail; a valid row is needed, with no animation running.
            			if (!inAnimation && mCursorCount > 0 && mCurrentPosition >= 0) {
                            final int idx = mCurrentPosition % CACHE_SIZE;
                            if (e.getY() <= contact_area_y) {
                            	
            	            	launchContactCard(idx);
            				} else {            					
								launchDetail(mMessageId, null,
										mAccountProtocol == 4);
            				}
        					return true;
						}
        				return false;
            		}
            		
            		private void cancelScrolling() {
            			
                        // Undoes the row change made when the drag started.
                        mCurrentPosition += (mInNext < 0) ? -1 : 1;
                        cancelScroll();
                        mHandler.sendEmptyMessageDelayed(WHAT_START_GET_CACHE_DATA, 
        						DELAY_START_LOADING_CACHE_DATA_ATER_INTERPOLATOR_END);
        				mHandler.removeMessages(WHAT_FINISH_ANIMATION);
        				mHandler.sendEmptyMessageDelayed(WHAT_FINISH_ANIMATION, 
        						DELAY_ANIMATION_FINISH);
                    }
            	});
        	
        	// After the detector has run, a lifted or cancelled finger ends manipulation and
        	// finishes the interpolator unless a fling already did. mNext and mPrev are then taken
        	// from slots that hold exactly the neighbouring rows; otherwise mBlank is used and the
        	// slot is marked stale.
        	mLauncherView.setOnTouchListener(new View.OnTouchListener() {
            	
                public boolean onTouch(View view, MotionEvent event) {

                	boolean ret = mGestureDector.onTouchEvent(event);
                	
					if (mInManipulation) {

						if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {

							mInManipulation = false;
							if (!mIsFling) {
								mInterpulator.finish();								
							}
							mAnimBackground.setVisibility((mCurrentPosition == mCursorCount - 1 || 
									(mInNext == 1 && mCurrentPosition == mCursorCount - 2)) 
									? View.INVISIBLE : View.VISIBLE);
							int position = mCurrentPosition + 1;							
							if (position < mCursorCount) {  // DOWN
								if (mMailData[position % CACHE_SIZE].mReady &&
		                        			position == mMailData[position % CACHE_SIZE].mPosition) {
		                        			
		                        			mNext = mMailData[position % CACHE_SIZE];
		                        } else {
									mMailData[position % CACHE_SIZE].mReady = false;
									mNext = mBlank;
								}
							}
							position = mCurrentPosition - 1;
							if (position >= 0) {  // UP
								if (mMailData[position % CACHE_SIZE].mReady && 
		                        			position == mMailData[position % CACHE_SIZE].mPosition) {
		                        			
		                        			mPrev = mMailData[position % CACHE_SIZE];
		                        } else {
									mMailData[position % CACHE_SIZE].mReady = false;
									mPrev = mBlank;
								}
							}
	                    }
					}
                	return ret;
                }
			});       	
	    	
	        // The switcher alternates between a current and a next page.
	        mViewSwitcher.addView(makeView());
	        mViewSwitcher.addView(makeView());
	        
	        mViewSwitcher.setSingleInMultiOutAnimation(mAnimations[1]);
	    }
	    
	    // Aborts a page switch. It resets the interpolator to zero, saves the current mail for
	    // later queries and asks the UI side to drop animations and rebind the current page.
	    private void cancelScroll() {
			
	        mInNext = 0;

			if (mCurrentPosition >= 0) {
				mMessageId = mMailData[mCurrentPosition % CACHE_SIZE].mId;
				mMessageInternaldate = mMailData[mCurrentPosition % CACHE_SIZE].mInternaldate;
			}

	        mInterpulator.reset(true);
	        mInterpulator.setCurrentInterpolation(0);
	        inAnimation = false;
	        mHostActivity.enableScroll(true);
	        mUiHandler.sendEmptyMessage(CANCEL_SCROLL);
		}
	    
	    // time only for today, short date otherwise
	    private CharSequence getDateString(long date) {

        	// Compares year and day of year with now. A mail from today shows the time in the
        	// user's 12 or 24 hour format, and an older one shows the date in the system's
        	// date_format_short setting.
        	mCalendar.setTimeInMillis(date);
        	CharSequence currentFormat = Settings.System.getString(mResContext.getContentResolver(), "date_format_short");
    		return Calendar.getInstance().get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) && 
    		Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR) ?
    				DateFormat.getTimeFormat(mResContext).format(date) : 
    				
    			DateFormat.format(currentFormat, date);
    	}
	    
	    // Reads the customization bundle and returns its nested plenty_set1 bundle under
	    // mail_widget, or null when any level is missing.
	    public static Bundle getCustomizationData(Context context) {
	    	// load bundle from URI provided by customization system
	    	Bundle allBundle = loadCustomizationData(context, Customize_URI, null);
	    	if (allBundle != null) {
	    		
	    		Bundle presetBundle = allBundle.getBundle("mail_widget");
	    		if (presetBundle != null) {
	    			
	    			return presetBundle.getBundle("plenty_set1");
	    		}
	    	}
	    	
	    	return null;
	    }
	    
	    // Queries the URI, takes the value blob of the first row and unparcels it into a Bundle.
	    // Any failure is logged and yields null, and the cursor is closed on every path.
	    public static Bundle loadCustomizationData(Context context, String customizeURI, String subkey) {
			Uri uri = null;
			Cursor c = null;
			Bundle bundle = null;

			try {
				uri = Uri.parse(customizeURI);
				ContentResolver cr = context.getContentResolver();
				c = cr.query(uri, null, subkey, null, null);
				if (c == null) {
					Log.i(LOG_TAG, "load customize URI failed, Cursor is null: " + customizeURI);
					return null;
				} else if (!c.moveToFirst()) {
					Log.i(LOG_TAG, "load customize URI failed, !c.moveToFirst(): " + customizeURI);					
					return null;
				}
				int valueColumn = c.getColumnIndexOrThrow("value");
				// load and parse bundle value
				byte[] data = c.getBlob(valueColumn);
				bundle =  byteArray2Bundle(data);

			} catch (Exception ex) {
				Log.e(LOG_TAG, "load customize URI failed, get exception: " + customizeURI + ", " + ex);
			} finally {
				if (c != null) 
					c.close();
			}

			return bundle;

		}
	    
	    // Unmarshalls the bytes into a Parcel, rewinds it to the start and reads a Bundle from it.
	    private static Bundle byteArray2Bundle(byte[] data) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);		
			parcel.setDataPosition(0);
			Bundle bundle = new Bundle();
			if(bundle == null)
			{			
				return null;
			}
			bundle.readFromParcel(parcel);
			return bundle;
	    }
	    
        // Registers the receiver on the host activity for every action onReceive handles;
        // onLayoutRemoved unregisters it.
        private void registerIntentFilter() {

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_HTC_MAIL_CHANGE);
            filter.addAction("anddroid.intent.action.CONTACTS_CHANGE");
            filter.addAction("anddroid.intent.action.FAVORITE_CHANGE");
            filter.addAction(HTC_ACTION_EAS_ACNT_REMOVED);
            filter.addAction("android.intent.action.TIME_SET");               
            filter.addAction("android.intent.action.TIMEFORMAT_CHANGED");   
            filter.addAction("com.htc.eas.intent.all_sync_start");
            filter.addAction("com.htc.eas.intent.all_sync_finish");
            filter.addAction("android.mail.notification.NotifyNewMail");
            mHostActivity.registerReceiver(mIntentReceiver, filter);
        }

        private void unregisterIntentFilter() {
            mHostActivity.unregisterReceiver(mIntentReceiver);
     }
        // Re-formats every cached date after a time or format change and rebinds the current page
        // without reloading its photo. It also refreshes the welcome date and redraws the welcome
        // panel when visible without an account.
        private void setDateTimeString() {
	    	
			boolean is24 = DateFormat.is24HourFormat(mHostActivity);
			Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_TIME_CHANGED... is24Hour = " + is24Hour); 
			is24Hour = is24;
			for (int i = 0; i < mMailData.length; ++i) {
				
				if (mMailData[i].mDate > 0) {
					
					mMailData[i].mDateString = getDateString(mMailData[i].mDate);
				}
			}
			
			if (mCurrentPosition >= 0) {
				
				bindView(mMailData[mCurrentPosition % CACHE_SIZE], mViewSwitcher.getCurrentView(), false);
			}

			mWelcome.mDateString = getDateString(mWelcome.mDate);
			
			if (mAccountId < 0 && !bInvisible) {
				
				showPanel();
			}
		}
        
        // Queues a close of the shared cursor, replacing any pending one.
        private void clear() {
        	
        	mHandler.removeMessages(WHAT_CLOSE_CURSOR);
        	mHandler.sendEmptyMessage(WHAT_CLOSE_CURSOR);
        }
    
		// Cancels the notification whose id is the account id cast to int.
		public void clearNotification() {
	    	NotificationManager nm = (NotificationManager) mResContext.getSystemService(Context.NOTIFICATION_SERVICE);
	        nm.cancel((int)mAccountId);
	        Log.d(LOG_TAG, "mAccountId>" + mAccountId +","+ nm +","+String.valueOf(mResContext));
		}
		
		// Tears down the widget when it is removed. It closes the cursor, schedules an EAS sync
		// resume, stops the pause thread and drops the delete handler and change lists. Then it
		// unregisters the receiver and runs the base cleanup.
		@Override
		public void onLayoutRemoved() {

			clear();
			stopEascSync(false);
			if (mPauseHandler != null) {
				Looper looper = mPauseHandler.getLooper();
				if (looper != null) {
					looper.quit();
				}
				mPauseHandler = null;
			}
				
            if (mDeleteHandler != null) {

            	mDeleteHandler = null;
            }
            
            if (mChangedMap != null) {
            	
            	mChangedMap.clear();
			}
            mChangedMap = null; 
            mStarMarkedList = null;
            mStarUnMarkedList = null;
            mMailReadList = null;
            mMailUnreadList = null;
            mMailDeletedList = null;
            mMailReloadedList = null;
            unregisterIntentFilter();
			super.onLayoutRemoved();
		}
		
		@Override
		public void onActivityDestroy() {

			super.onActivityDestroy();
		}

		// Timer task that asks the mail service to cancel this account's notification while the
		// widget is visible; it sends the same request as WHAT_CANCEL_NOTIFY.
		private class CancelNotifyRoutine extends TimerTask {
			@Override
			public void run() {
		    	if(isVisibile){
		    		        Log.d(LOG_TAG, "CancelNotifyRoutine>");
		    		        Intent i = new Intent();
		    				i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
		    				i.setAction("com.htc.android.mail.intent.action.ACTION_CANCEL_NOTIFIY");
		    				i.putExtra("AccountId", mAccountId);
		    				Log.d(LOG_TAG, "CancelNotifyRoutine>" + mAccountId);
		    				mResContext.startService(i);
		    	}
		 	}
     
		}
		// Pauses and resumes EAS sync by broadcasts tagged with this package's name. mPause makes
		// repeated calls harmless: only a real change of state sends a broadcast. Both methods
		// lock the instance, so a stop and a resume cannot interleave.
		private static class StopEASCSync {

			private static final boolean LOG_SYNC = false; 
			private Context mContext;
			private boolean mPause = false;
			private boolean mEASExist = false;
			private IEASService mEASSvc = null;
			private boolean mGSvcNeedsResume = false;

			public StopEASCSync(Context context) {
				mContext = context;
			}

			private void forceStop() {
			    
				synchronized (this) {
					if (!mPause) {
						mPause = true;
						Intent intent = new Intent("com.htc.eas.intent.pauseSync");
						intent.putExtra("com.htc.eas.extra.tag", "com.htc.htcmailwidgets");
						mContext.sendBroadcast(intent);
					}
				}
			}

			private void forceResume() {
			    
				synchronized (this) {

					if (mPause) {
						mPause = false;
						Intent intent = new Intent("com.htc.eas.intent.resumeSync");
						intent.putExtra("com.htc.eas.extra.tag", "com.htc.htcmailwidgets");
						mContext.sendBroadcast(intent);
					}
				}
			}
	    }
}
