package com.htc.htcmailwidgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Message;
import android.provider.HtcContactsContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.home.AbstractWidgetView;
import com.htc.widget.ActionBar;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class MailWidgetViewList extends AbstractWidgetView {
    enum State
    {
        EN_NOCHANGE,
        EN_TRUE,
        EN_FALSE
    }
    private String LOG_TAG = "MailWidget List";
    private static final boolean localLOGV = true;
    /* Account constants */
    public static final long DEFAULT_NO_ACCOUNT = -1;
    public static final long DELETED_ACCOUNT = -2;
    public static final long DELETED_ACCOUNT_ACQUIRE = -3;
    public static final long UNKNOWN_ACCOUNT = -9;
    public static final int  EAS_MESSAGE_CLASS_INT_IPM_Schedule_Meeting_Request = 6;
    private int _col_id;
    private int _col_subject;
    private int _col_from;
    private int _col_fromEmail;
    private int _col_internaldate;
    private int _col_flags;
    private int _col_read;
    private int _col_account;
    private int _col_incAttachment;
    private int _col_importance;
    private int _col_mailAct;
    private int _col_messageClassInt;
    private int _col_subjtype;
    /** Adapter for the mail list **/
    private MailAdapter2 mMailAdapter;
    /** View which was originally returned **/
    private View mLauncherView;
    /** Title textview **/
    private TextView mTitle, mTitleShadow, mHintView;
    private ImageView mImageAnimView;
    /** view listing the mails **/
    private AgendaListView mAgendaListView;
    /** ArrayList with the data of every entry (mail) **/
    private ArrayList<MailData> mMailInfo, mMailInfo_temp;
    private ArrayList<Long> mMailIDs, mMailIDs_temp;
    /** Accountdata parameter **/
    private String mAccountName;
    private int mAccountProtocol;
    private int mAccountDefaultFolderId;
    private long mAccountId = -1;
    private MailUtils.Account[] mAccounts;
    private int mCursorCount = 0;// account cursor
    private int mProcessIndex = 0;
    private int mMailUpdateIndex = 0;
    private int mProcessBodyIndex = 0;
    private int mProcessDateIndex = 0;
    private int mProcessContactIndex = 0;
    private QueryHandler mQueryHandler;
    private AnimationDrawable mAnimationDrawable = null;
    private int mCurrentPosition = -1;
    /**ContentResolver**/
    private ContentResolver mContentResolver;
    private boolean mbTimeChanged = false;
    private boolean flagDeleteMail = false;
    private boolean flagFlagMail = false;
    private boolean bNeedRefreshAccount = false;
    private boolean bNeedRefreshMail = false;
    private boolean bNeedRefreshFlag = false;
    private boolean bHaveAccountName = false;
    private boolean bNeedRefreshBody = false;
    private boolean bNeedRefreshDateTime = false;
    private boolean bExtractMailBody = false;
    private boolean bExtractMailBodyTerminated = false;
    private boolean bItemPressed = false;//When user touches the list, don't update UI.
    private boolean bRefetchAllMails = false;
    private boolean bIsESAStop = false;// esa stop/resume status
    private boolean bSense20 = false;
    private boolean bInitialize = false;
    private boolean bInRefresh = false;
    private boolean bInDeleteMail = false;
    private boolean bInvisible = true;
    private boolean bNeedExtractMailCursor = false;
    private boolean bNeedSecondRoundQuery = false;
    private boolean bFromIntent = false;
    private boolean bWidgetDestroy = false;
    private boolean bNeedMailChange = false;
    private boolean bFirstRunQuery = false;
    private boolean bFirstRunQueryCompleted = false;
    private boolean bSecondRunQuery = false;
    private boolean bSecondRunQueryCompleted = false;
    private boolean bReQueryAll = false;
    private boolean bReQueryAllCompleted = false;
    private boolean bNeedUpdateMailStatusToUI = false;
    private boolean bNeedUpdateContactStatus = false;
    private boolean bNeedUpdateContactToUI = false;
    private boolean mbScrollBarEnabled = false;
    private boolean bNeedRequeryUnreadMails = false;
    private int MAILLIST_UPDATE_ITEMS = 50;//the alert number for mail list update/
    //0 -- ScrollState.NONE; 2 -- ScrollState.HAVE_PASSED;
    private int mScrollState = 0;
    private Calendar mCalendar = Calendar.getInstance();
    private boolean is24Hour;
    private static final long ANIMATION_DELAYED = 1000;
    private static final long RESUME_DELAYED = 1000;
    private static final long DELAY_ON_RESUME_EASC_SYNC = 1000; // 1s
    private static final int MAILLIST_UPDATE_FIRST_QUERY = 10;
    private static final int MAXIMUN_NOTIFICATION = 99;
    /*broadcast msg*/
    private long[] mStarMarkedList = null;
    private long[] mStarUnMarkedList = null;
    private long[] mMailReadList = null;
    private long[] mMailUnreadList = null;
    private long[] mMailDeletedList = null;
    private long[] mMailReloadedList = null;
    private String mWhere = null;
    private ArrayList<MailStatus> mChangedMap = new ArrayList<MailStatus>();
    private ArrayList<Contacts_> mContactAry = new  ArrayList<Contacts_>();
    private ArrayList<Long> mChangedIDList = new ArrayList<Long> ();
    private View.OnLongClickListener mOnLongClickListener = null;
    private View.OnClickListener mOnClickListener = null;
    private ActionBar mTaskBar;
    private ActionBar.OnPanelClickListener mPanelClickListener = null;
    private ActionBar.OnPanelLongClickListener mPanelLongClickListener = null;
    /**BroadcastReceiver to get all intent**/
    private BroadcastReceiver mDataReceiver;
    private StopEASCSync mStopEASCSync;

    /** token **/
    public static final int token_limit_10_query = 10;
    public static final int token_full_query = 20;
    public static final int token_full_requery = 30;
    public static final int token_sort = 40;

    /** Handler message number to message **/
    private static final int sMSG_BASE = 5555;
    private static final int sMSG_RESUME_DELAYED = sMSG_BASE + 1;
    private static final int sMSG_START_CHECK_ACCOUNT = sMSG_BASE + 2;
    private static final int sMSG_START_QUERY_MAIL = sMSG_BASE + 3;
    private static final int sMSG_ON_STOP_EASC_SYNC = sMSG_BASE + 4;
    private static final int sMSG_ON_RESUME_EASC_SYNC = sMSG_BASE + 5;
    private static final int sMSG_GET_INITIAL_DATA = sMSG_BASE + 6;
    private static final int sMSG_START_QUERY_FLAG = sMSG_BASE + 7;
    private static final int sMSG_EXTRACT_CURSOR = sMSG_BASE + 8;
    private static final int sMSG_SECOND_ROUND_QUERY = sMSG_BASE + 9;
    private static final int sMSG_TIME_CHANGED = sMSG_BASE + 10;
    private static final int sMSG_UPDATE_MAIL_BODY = sMSG_BASE + 11;
    private static final int sMSG_QUERY_UNREAD_MAIL = sMSG_BASE + 12;
    private static final int sMSG_UPDATE_MAIL_STATUS = sMSG_BASE + 13;
    private static final int sMSG_UPDATE_CONTACT_STATUS = sMSG_BASE + 14;
    private static final int sMSG_UPDATE_MAIL_CONTACT = sMSG_BASE + 15;
    private static final int sMSG_LAUNCH_PROVIDER_SCREEN = sMSG_BASE + 16;
    private static final int sMSG_CANCEL_NOTIFY = sMSG_BASE + 17;

    /** Handler message number to given UI. **/
    private static final int sUIMSG_BASE = sMSG_BASE + 1111;/** Add 1111, equals to 6666 **/
    private static final int sUIMSG_WIDGET_SHOW_PANEL = sUIMSG_BASE + 1;
    private static final int sUIMSG_UPDATE_MAILDATA = sUIMSG_BASE + 2;
    private static final int sUIMSG_MAIL_ANIMATRION_START = sUIMSG_BASE + 3;
    private static final int sUIMSG_MAIL_ANIMATRION_STOP = sUIMSG_BASE + 4;
    private static final int sUIMSG_UPDATE_TASKBAR = sUIMSG_BASE + 5;
    private static final int sUIMSG_WIDGET_SHOW_PROGRESS = sUIMSG_BASE + 6;
    private static final int sUIMSG_WIDGET_HIDE_PROGRESS = sUIMSG_BASE + 7;
    private static final int sUIMSG_WIDGET_STOP_PROGRESS = sUIMSG_BASE + 8;
    private static final int sUIMSG_UPDATE_TITLE = sUIMSG_BASE + 9;
    private static final int sUIMSG_UPDATE_MAILDATA_TEMP = sUIMSG_BASE + 10;
    private static final int sUIMSG_UPDATE_ACTION_BAR = sUIMSG_BASE + 11;
    private static final int sUIMSG_UPDATE_HEADER_VIEW = sUIMSG_BASE + 12;
    
    public static final String ACTION_HTC_MAIL_CHANGE = "com.htc.android.mail.intent.change";
    public static final String EXTRA_HTC_MAIL_ACCOUNTID = "accountId";
    public static final String EXTRA_HTC_MAIL_MESSAGE_CHANGE = "messageChange";
    public static final String EXTRA_HTC_MAIL_ACCOUNT_CHANGE = "accountChange";
    public static final String EXTRA_HTC_MAIL_FLAG_CHANGE = "flagChange";
    public static final String EXTRA_HTC_MAIL_MESSAGE_RELOAD = "messageReload";
    public static final String EXTRA_HTC_MAIL_SYNC_START = "syncStart";
    public static final String EXTRA_HTC_MAIL_SYNC_FINISH = "syncFinish";
    public static final String EXTRA_HTC_MAIL_STAR_MARK = "starMark";
    public static final String EXTRA_HTC_MAIL_STAR_UNMARK = "starUnmark";
    public static final String EXTRA_HTC_MAIL_MESSAGE_READ = "messageRead";
    public static final String EXTRA_HTC_MAIL_MESSAGE_UNREAD = "messageUnread";
    public static final String EXTRA_HTC_MAIL_MESSAGE_DELETE = "messageDelete";
    public static final String HTC_ACTION_EAS_ACNT_REMOVED = "android.intent.action.EAS_ACCOUNT_REMOVED";
    
    public int getLayoutResource() {
        return R.layout.mail_widget_list;
    }

    public int getSpanX() {
        return 4;
    }

    public int getSpanY() {
        return 4;
    }

    public int getNotifyType() {
        return 20;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(LOG_TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", RESULT_OK = " + Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK && requestCode == mWidgetId && intent != null)
        {
            if(bSense20 == true && resultCode == 200) {
                bNeedRefreshAccount = false;
            } else {
                long acc = intent.getLongExtra("ACCOUNT_ID", UNKNOWN_ACCOUNT);
                mAccountName = intent.getStringExtra("ACCOUNT_NAME");
                mAccountProtocol = intent.getIntExtra("ACCOUNT_PROTOCOL", 0);
                mAccountDefaultFolderId = intent.getIntExtra("ACCOUNT_DEFAULTFOLDER", 1);

                if (acc >= 0 && mAccountName.length() > 0) {
                    mAccountId = acc;
                }

                Log.d(LOG_TAG, "onActivityResult: " + mAccountId + ", " + mAccountName + ", " + mAccountProtocol + ", " + mAccountDefaultFolderId);

                if (mAccountId >= 0) {
                    setAccountProperties();
                    bNeedRefreshMail = true;
                    if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                        mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                    mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
                } else { // corresponding to the case case of wrong account protocol, goes to error retry
                    launchProviderListScreen();
                }
            }
        } else {
            if (mAccountId == DELETED_ACCOUNT_ACQUIRE)
                mAccountId = DELETED_ACCOUNT;
            if (bSense20 == true) {
                bNeedRefreshAccount = false; //If User cancels selecting account, not refresh.
            }
        }
    }

    @Override
    public void onLayoutInflated(View view, int widgetId, Intent intent) {
        super.onLayoutInflated(view, widgetId, intent);
        bSense20 = MailUtils.getSenseVersion() == 3 ? true : false;
        mLauncherView = view;
        mLauncherView.setDrawingCacheEnabled(true);
        mContentResolver = mApplication.getContentResolver();
        mStopEASCSync = new StopEASCSync(mResContext);
        is24Hour = DateFormat.is24HourFormat(mHostActivity);

        if(isFirstInflated()) {
            mQueryHandler = new QueryHandler(mContentResolver);
        }
        reinitClickListener();
        bRefetchAllMails = true;
        initPanel(view);
        Log.d(LOG_TAG, "onLayoutInflated>");
        initialize();
        mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_TITLE, 0, 0));
        mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_STOP_PROGRESS);
        if(intent != null) {
            long acc = intent.getLongExtra("ACCOUNT_ID", UNKNOWN_ACCOUNT);
            mAccountName = intent.getStringExtra("ACCOUNT_NAME");
            mAccountProtocol = intent.getIntExtra("ACCOUNT_PROTOCOL", 0);
            mAccountDefaultFolderId = intent.getIntExtra("ACCOUNT_DEFAULTFOLDER", 1);
            if(acc >= 0 && mAccountName.length() > 0)
                mAccountId = acc;
            setAccountProperties();
        } else {
            getAccountProperties();
        }
    }
    
    private void initialize() {
        bInvisible = true;
        bNeedExtractMailCursor = false;
        bNeedRefreshAccount = false;
        bNeedRefreshMail = true;
        bNeedRefreshFlag = false;
        bHaveAccountName = false;
        bInitialize = false;
        bInRefresh = false;
        bInDeleteMail = false;
        bNeedSecondRoundQuery = false;
        bFromIntent = false;
        bWidgetDestroy = false;
        bNeedUpdateMailStatusToUI = false;
        mbTimeChanged = false;
        bNeedRefreshDateTime = false;
        bNeedRefreshBody = false;
        bNeedUpdateContactStatus = false;
        bNeedUpdateContactToUI = false;
        bNeedRequeryUnreadMails = false;
               
        bFirstRunQueryCompleted = false;
        bSecondRunQueryCompleted = false;
        bReQueryAllCompleted = false;
        bFromIntent = false;
        bRefetchAllMails = true;
    }
    
    private void reinitClickListener()
    {
        if(mOnLongClickListener == null)
        {
            mOnLongClickListener = new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    return launcherLongClick();
                }
            };
        }

        if(mOnClickListener == null)
        {
            mOnClickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    launchMailApp();
                }
            };
        }

        if(mPanelClickListener == null)
        {
            mPanelClickListener = new ActionBar.OnPanelClickListener()
            {
                public void onLeftClick()
                {
                    launchMailApp();
                }

                public void onRightClick()
                {
                    launchMailCompose();
                }

            };
        }

        if(mPanelLongClickListener == null)
        {
            mPanelLongClickListener = new ActionBar.OnPanelLongClickListener()
            {
                public boolean onLeftLongClick() {
                    return launcherLongClick();
                }

                public boolean onRightLongClick() {
                    return launcherLongClick();
                }
            };
        }        
    }
    
    public boolean launcherLongClick()
    {
        if(mLauncherView != null && mHostActivity != null)
            return ((View.OnLongClickListener) mHostActivity).onLongClick(mLauncherView);
        else
            return false;
    }
    
    private void launchMailApp() {
        if (mAccountId < 0) {
            Log.e(LOG_TAG, "Error: launchMailList: mAccountId = " + mAccountId);
            launchAccountList();
        } else {
            Uri url = Uri.parse("content://mail/accounts/" + mAccountId);
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.htc.android.mail", "com.htc.android.mail.MailListTab");
            try {
                mHostActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void launchMailCompose() {
        if(mAccountId < 0) {
            Log.e(LOG_TAG, "Error: composeNewMail: mAccountId = " + mAccountId);
        } else {
            Intent compose_intent = new Intent();
            compose_intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ComposeActivity");
            compose_intent.putExtra("cmd", "compose");
            compose_intent.putExtra("accountID", mAccountId);
            compose_intent.putExtra("SetOrient", "InMail");
            try {
                compose_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mHostActivity.startActivity(compose_intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void checkTime() {
        Time time = new Time();
        time.set(System.currentTimeMillis());
        if (time.hour == 0 && time.minute == 0) {
            if (mHandler.hasMessages(sMSG_TIME_CHANGED))
                mHandler.removeMessages(sMSG_TIME_CHANGED);
            mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
        }
    }
    

    private void initPanel(View view) {
        mLauncherView = view;
        // 1, init
        mLauncherView.findViewById(R.id.widget_frame).setOnClickListener(mOnClickListener);
        mTitle = (TextView) view.findViewById(R.id.mail_title);
        mTitleShadow = (TextView) view.findViewById(R.id.mail_title2);
        mHintView = (TextView) view.findViewById(R.id.empty_msg);        
        mHintView.setOnClickListener(mOnClickListener);
        mHintView.setOnLongClickListener(mOnLongClickListener);
        
        mImageAnimView = (ImageView) view.findViewById(R.id.mail_anim);
        mTaskBar = (ActionBar) view.findViewById(R.id.task_bar_list);
        if (mTaskBar != null) {
            initTaskBar(mTaskBar, view);
        }

        int val = mLauncherView.getResources().getInteger(R.integer.maillist_update_items);
        if (val > 0)
            MAILLIST_UPDATE_ITEMS = val;
        Log.e(LOG_TAG, "MAILLIST_UPDATE_ITEMS = " + MAILLIST_UPDATE_ITEMS);

        mImageAnimView.setImageResource(R.drawable.icon_widget_anim);
        mImageAnimView.setOnClickListener(mOnClickListener);
        mAnimationDrawable = (AnimationDrawable) mImageAnimView.getDrawable();
        mAnimationDrawable.setOneShot(true);
        
        // 2. Create the mail list view
        mAgendaListView = new AgendaListView(mHostActivity.getApplicationContext());
        mAgendaListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mAgendaListView.setVerticalFadingEdgeEnabled(false);
        mAgendaListView.setTopRound(null);
        mAgendaListView.setTopBorderHeight(0);
        mAgendaListView.setBottomBorderHeight(0);
        mAgendaListView.setCacheColorHint(0);
        mAgendaListView.setBackgroundDrawable(null);
        mAgendaListView.setOnLongClickListener(mOnLongClickListener);
        mAgendaListView.setDivider(mResContext.getResources().getDrawable(33686943));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         ViewGroup.LayoutParams.MATCH_PARENT); 
        mAgendaListView.setLayoutParams(lp);
        ViewGroup vg = (ViewGroup)view.findViewById(R.id.maillist_view);
        vg.addView(mAgendaListView);
        vg.setOnLongClickListener(mOnLongClickListener);
                
        // 3. register Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(ACTION_HTC_MAIL_CHANGE);
        filter.addAction("anddroid.intent.action.FAVORITE_CHANGE");
        filter.addAction(HTC_ACTION_EAS_ACNT_REMOVED);
        filter.addAction("android.intent.action.TIMEFORMAT_CHANGED");
        filter.addAction("com.htc.eas.intent.all_sync_start");
        filter.addAction("com.htc.eas.intent.all_sync_finish");
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("android.mail.notification.NotifyNewMail");
        
        mDataReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_TIME_CHANGED)
                        || action.equals("android.intent.action.TIMEFORMAT_CHANGED") || action.equals(Intent.ACTION_TIME_TICK))
                {
                    if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                        Log.e(LOG_TAG, "Action received: android.intent.action.TIME_SET");
                    } else if (action.equals("android.intent.action.TIMEFORMAT_CHANGED")) {
                        Log.e(LOG_TAG, "Action received: android.intent.action.TIMEFORMAT_CHANGED");
                    } else {
                        Log.e(LOG_TAG, "Action received: android.intent.action.TIME_TICK");
                    }
                    
                    if (bInvisible == false && action.equals(Intent.ACTION_TIME_TICK))
                    {
                        checkTime();
                    }
                    else
                    {
                        mbTimeChanged = true;
                        if(!bInvisible)
                        {
                            if (mHandler.hasMessages(sMSG_TIME_CHANGED))
                                mHandler.removeMessages(sMSG_TIME_CHANGED);
                            mHandler.sendMessage(mHandler.obtainMessage(sMSG_TIME_CHANGED));
                        }
                    }

                } else if (action.equals("com.htc.eas.intent.all_sync_start"))
                {
                    Log.d(LOG_TAG, "BroadcastReceiver:  EASManager.INTENT_ALL_SYNC_START... ");
                } else if (action.equals("com.htc.eas.intent.all_sync_finish"))
                {
                    boolean deleteMailFinished = intent.getBooleanExtra("com.htc.eas.intent.delete_mail_finish", false);
                    Log.d(LOG_TAG, "BroadcastReceiver:  EASManager.INTENT_ALL_SYNC_FINISH, delete flag:" + deleteMailFinished);
                    {
                        if (mMailInfo != null && mMailInfo.size() > 0)
                        {
                            bFromIntent = true;
                        }
                        bNeedRefreshMail = true;
                        if(!bInvisible && !bInRefresh && !bInDeleteMail) {
                            if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                                mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                            mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
                        }
                    }

                } else if (action.equals(ACTION_HTC_MAIL_CHANGE) && intent != null) {
                    Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_HTC_MAIL_CHANGE... ");
                    boolean accountChanged = intent.getBooleanExtra(EXTRA_HTC_MAIL_ACCOUNT_CHANGE, false);
                    boolean syncStarted = intent.getBooleanExtra(EXTRA_HTC_MAIL_SYNC_START, false);
                    boolean syncFinished = intent.getBooleanExtra(EXTRA_HTC_MAIL_SYNC_FINISH, false);
                    long accountid = intent.getLongExtra(EXTRA_HTC_MAIL_ACCOUNTID, -1);
                    mStarMarkedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_STAR_MARK);
                    mStarUnMarkedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_STAR_UNMARK);
                    mMailReadList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_READ);
                    mMailUnreadList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_UNREAD);
                    mMailDeletedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_DELETE);
                    mMailReloadedList = intent.getLongArrayExtra(EXTRA_HTC_MAIL_MESSAGE_RELOAD);
                    if ( !bInvisible && (flagDeleteMail || flagFlagMail)) {
                        Log.d(LOG_TAG, "BroadcastReceiver:  EXTRA_HTC_MAIL_FLAG_CHANGE: Not Hidden --> Quit...");
                    } else {
                        Log.d(LOG_TAG, "BroadcastReceiver:  EXTRA_HTC_MAIL_FLAG_CHANGE: " + accountChanged + ", " + syncStarted + ", " + syncFinished);
                        if (accountChanged) {
                            if (mMailInfo != null && mMailInfo.size() > 0)
                            {
                                bFromIntent = true;
                            }
                            if (mAccountId == DELETED_ACCOUNT)
                                mAccountId = DEFAULT_NO_ACCOUNT;
                            bNeedRefreshAccount = true;
                            if (!bInvisible && !bInRefresh) {
                                if (mHandler.hasMessages(sMSG_START_CHECK_ACCOUNT))
                                    mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
                                mHandler.sendEmptyMessage(sMSG_START_CHECK_ACCOUNT);
                            }
                        } else if (syncFinished) {
                            if(mAccountProtocol != 4) {
                                if (mMailInfo != null && mMailInfo.size() > 0)
                                {
                                    bFromIntent = true;
                                }
                                bNeedRefreshMail = true;
                                bSecondRunQueryCompleted = false;
                                if(!bInvisible && !bInRefresh && !bInDeleteMail) {
                                    if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                                        mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                                    mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
                                }
                            }
                        } else if (syncStarted && bInvisible) {
                            bNeedRefreshMail = true;
                        } else if (((mStarMarkedList != null && mStarMarkedList.length > 0) ||
                                (mStarUnMarkedList != null && mStarUnMarkedList.length > 0) ||
                                (mMailReadList != null && mMailReadList.length > 0) ||
                                (mMailUnreadList != null && mMailUnreadList.length > 0) ||
                                (mMailDeletedList != null && mMailDeletedList.length > 0) ||
                                (mMailReloadedList != null && mMailReloadedList.length > 0))
                                && (accountid == -1 || accountid == mAccountId)) {
                            bNeedMailChange = true;
                            bNeedRefreshMail = true;
                            buildChangedMap();
                        }
                    }
                } else if(action.equals(HTC_ACTION_EAS_ACNT_REMOVED)) {
                    Log.e(LOG_TAG, "Action received: android.intent.action.EAS_ACCOUNT_REMOVED");
                    bNeedRefreshAccount = true;
                    if(!bInvisible && !bInRefresh) {
                        if (mHandler.hasMessages(sMSG_START_CHECK_ACCOUNT))
                            mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
                        mHandler.sendEmptyMessage(sMSG_START_CHECK_ACCOUNT);
                    }
                } else if(action.equals("anddroid.intent.action.FAVORITE_CHANGE")) {
                    Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_FAVORITE_CHANGE... ");
                    long lPersonId = intent.getLongExtra("contact_id", -1);
                    boolean bdelete = intent.getBooleanExtra("delete", false);
                    boolean bSimContact = intent.getBooleanExtra("isSim", false);
                    if(!bdelete && !bSimContact) {
                        if (lPersonId > 0) {
                            if (mChangedIDList == null)
                                mChangedIDList = new ArrayList<Long> ();
                            mChangedIDList.add(lPersonId);
                        }
                        bNeedUpdateContactStatus= true;
                        if (!bInvisible) {
                            if(mHandler.hasMessages(sMSG_UPDATE_CONTACT_STATUS))
                                mHandler.removeMessages(sMSG_UPDATE_CONTACT_STATUS);
                            mHandler.sendEmptyMessage(sMSG_UPDATE_CONTACT_STATUS);
                        }
                    }
                } else if (action.equals("android.mail.notification.NotifyNewMail")) {
                    Log.d(LOG_TAG, "onReceive >NotifyNewMail>" + bInvisible);
                    if (!bInvisible) {
                    }
                }
            }
        };

        mHostActivity.registerReceiver(mDataReceiver, filter);

    }
    
    private void setTaskBar()
    {
        if( mAccountId > 0 ) {
            Log.d(LOG_TAG, "set taskbar status when account exist");
            mTaskBar.getLeftButton().setEnabled(true);
            mTaskBar.getRightButton().setEnabled(true);
            mTaskBar.getLeftButton().setClickable(true);
            mTaskBar.getRightButton().setClickable(true);
            mTaskBar.getLeftButton().setFocusable(true);
            mTaskBar.getRightButton().setFocusable(true);  
            mTaskBar.getLeftButton().setAlpha(0xFF);
            mTaskBar.getRightButton().setAlpha(0xFF);
        } else {
            Log.d(LOG_TAG, "set taskbar status when no account");
            mTaskBar.getLeftButton().setEnabled(false);
            mTaskBar.getRightButton().setEnabled(false);
            mTaskBar.getLeftButton().setClickable(false);
            mTaskBar.getRightButton().setClickable(false);
            mTaskBar.getLeftButton().setFocusable(false);
            mTaskBar.getRightButton().setFocusable(false);  
            mTaskBar.getLeftButton().setAlpha(0x33);
            mTaskBar.getRightButton().setAlpha(0x33);
        }
    }
    
    private void initTaskBar(ActionBar tb, View view) {
        if (tb != null) {
            tb.init();
            tb.setCountIndicatorVisibility(View.INVISIBLE);
            tb.setIcon(mResContext.getResources().getDrawable(33686010).mutate(), 0);
            tb.setIcon(mResContext.getResources().getDrawable(33685884).mutate(), 1);
            Log.d(LOG_TAG, "set taskbar status when initTaskBar()");
            if( mAccountId < 0 ) {
                tb.getLeftButton().setEnabled(false);
                tb.getRightButton().setEnabled(false);
                tb.getLeftButton().setClickable(false);
                tb.getRightButton().setClickable(false);
                tb.getLeftButton().setFocusable(false);
                tb.getRightButton().setFocusable(false);
                tb.getLeftButton().setAlpha(0x33);
                tb.getRightButton().setAlpha(0x33);
            } else {
                tb.getLeftButton().setEnabled(true);
                tb.getRightButton().setEnabled(true);
                tb.getLeftButton().setClickable(true);
                tb.getRightButton().setClickable(true);
                tb.getLeftButton().setFocusable(true);
                tb.getRightButton().setFocusable(true);
                tb.getLeftButton().setAlpha(0xFF);
                tb.getRightButton().setAlpha(0xFF);
            }
            
            tb.setOnClickListener(mPanelClickListener);
            tb.setOnLongClickListener(mPanelLongClickListener);
        }
    }

    private void releaseTaskBar(ActionBar tb) {
        if (tb != null) {
            tb.setOnClickListener(mPanelClickListener);
            tb.setOnLongClickListener(mPanelLongClickListener);
        }
    }
    
    private void releaseData() {
        if(bIsESAStop == true) {
            stopEascSync(false);
        }
        mStopEASCSync = null;
        bWidgetDestroy = true;
        mAgendaListView.setOnLongClickListener(null);
        mAgendaListView.setOnItemLongClickListener(null);
        mAgendaListView.clearUp();
        mAgendaListView.mOnScrollListener = null;
        mAgendaListView = null;
        ViewGroup vg  = (ViewGroup) mLauncherView.findViewById(R.id.maillist_view);
        vg.setOnLongClickListener(null);
        vg.removeAllViews();
        mLauncherView.setOnClickListener(null);
        mOnItemLongClickListener = null;
        mOnLongClickListener = null;
        mOnClickListener = null;
        mPanelClickListener = null;
        mPanelLongClickListener = null;
        mImageAnimView.setOnClickListener(null);
        mHintView.setOnClickListener(null);
        mHintView.setOnLongClickListener(null);
        releaseTaskBar(mTaskBar);

        if (mMailInfo != null)
            mMailInfo.clear();
        mMailInfo = null;
        if (mMailIDs != null)
            mMailIDs.clear();
        mMailIDs = null;
        if (mMailInfo_temp != null)
            mMailInfo_temp.clear();
        mMailInfo_temp = null;
        if (mMailIDs_temp != null)
            mMailIDs_temp.clear();
        mMailIDs_temp = null;
        if (mChangedMap != null)
            mChangedMap.clear();
        mChangedMap = null;
        if (mContactAry != null)
            mContactAry.clear();
        mContactAry = null;
        if (mChangedIDList != null)
            mChangedIDList.clear();
        mChangedIDList = null;
        mStarMarkedList = null;
        mStarUnMarkedList = null;
        mMailReadList = null;
        mMailUnreadList = null;
        mMailDeletedList = null;
        if(mHandler.hasMessages(sMSG_ON_RESUME_EASC_SYNC)) {
           mHandler.removeMessages(sMSG_ON_RESUME_EASC_SYNC);
        }
    }
    
    @Override
    public void onLayoutRemoved() {
        super.onLayoutRemoved();
        releaseData();
        if (mDataReceiver != null)
            mHostActivity.unregisterReceiver(mDataReceiver);
        mDataReceiver = null;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        releaseData();
    }
    
    private void buildChangedMap() {
        if (mMailIDs == null || mMailInfo == null)
        {
            bNeedMailChange = false;
            return;
        }
        if (mChangedMap == null)
            mChangedMap = new ArrayList<MailStatus>();
        int index, mailIndex;
        if (mStarMarkedList != null)
        {
            for (int i = 0; i < mStarMarkedList.length; i++)
            {
                index = findChangedMailStatus(mStarMarkedList[i]);
                mailIndex = mMailIDs.indexOf(mStarMarkedList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }
                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mStarMarkedList[i];
                        if (mMailInfo.get(mailIndex).mFlag == 0)
                            status.marked_ = State.EN_TRUE;
                        else
                            status.marked_ = State.EN_FALSE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.marked_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
                else //Case exception: mail has been starred in APP, widget doesn't know
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mStarMarkedList[i];
                        status.marked_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.marked_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
        if (mStarUnMarkedList != null)
        {
            for (int i = 0; i < mStarUnMarkedList.length; i++)
            {
                index = findChangedMailStatus(mStarUnMarkedList[i]);
                mailIndex = mMailIDs.indexOf(mStarUnMarkedList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }

                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mStarUnMarkedList[i];
                        if (mMailInfo.get(mailIndex).mFlag == 0)
                            status.marked_ = State.EN_TRUE;
                        else
                            status.marked_ = State.EN_FALSE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.marked_ = State.EN_FALSE;
                        mChangedMap.set(index, status);
                    }
                }
                else //Case exception: mail has been un starred in APP, widget doesn't know
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mStarUnMarkedList[i];
                        status.marked_ = State.EN_FALSE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.marked_ = State.EN_FALSE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
        if (mMailReadList != null)
        {
            for (int i = 0; i < mMailReadList.length; i++)
            {
                index = findChangedMailStatus(mMailReadList[i]);
                mailIndex = mMailIDs.indexOf(mMailReadList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }

                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailReadList[i];
                        if (mMailInfo.get(mailIndex).mIsUnread == true)
                            status.unread_ = State.EN_FALSE;
                        else
                            status.unread_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.unread_ = State.EN_FALSE;
                        mChangedMap.set(index, status);
                    }
                }
                else //Case exception: mail has read in APP, widget doesn't know
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailReadList[i];
                        status.unread_ = State.EN_FALSE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.unread_ = State.EN_FALSE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
        if (mMailUnreadList != null)
        {
            for (int i = 0; i < mMailUnreadList.length; i++)
            {
                index = findChangedMailStatus(mMailUnreadList[i]);
                mailIndex = mMailIDs.indexOf(mMailUnreadList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }

                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailUnreadList[i];
                        if (mMailInfo.get(mailIndex).mIsUnread == false)
                            status.unread_ = State.EN_TRUE;
                        else
                            status.unread_ = State.EN_FALSE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.unread_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
                else //Case exception: mail has been unread in APP, widget doesn't know
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailUnreadList[i];
                        status.unread_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else //known change
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.unread_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
        if (mMailDeletedList != null)
        {
            for (int i = 0; i < mMailDeletedList.length; i++)
            {
                index = findChangedMailStatus(mMailDeletedList[i]);
                mailIndex = mMailIDs.indexOf(mMailDeletedList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }

                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailDeletedList[i];
                        status.deleted_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.deleted_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
                else 
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailDeletedList[i];
                        status.deleted_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.deleted_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
        if (mMailReloadedList != null)
        {
            for (int i = 0; i < mMailReloadedList.length; i++)
            {
                index = findChangedMailStatus(mMailReloadedList[i]);
                mailIndex = mMailIDs.indexOf(mMailReloadedList[i]);
                if (mailIndex >= mMailInfo.size() )
                {
                    continue;//avoid Exception crash
                }

                if (mailIndex >= 0)
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailReloadedList[i];
                        status.reloaded_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.reloaded_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
                else 
                {
                    if (index < 0)
                    {
                        MailStatus status = new MailStatus();
                        status.messageId_ = mMailReloadedList[i];
                        status.reloaded_ = State.EN_TRUE;
                        mChangedMap.add(status);
                    } else
                    {
                        MailStatus status = mChangedMap.get(index);
                        status.reloaded_ = State.EN_TRUE;
                        mChangedMap.set(index, status);
                    }
                }
            }
        }
    }
    

    private int findChangedMailStatus(long messageId) {
        if (mChangedMap == null)
            return -1;
        int size = mChangedMap.size();
        for (int i = 0; i < size; i++)
        {
            if (mChangedMap.get(i).messageId_ == messageId)
                return i;
        }
        return -1;
    }
  
    public boolean isParentVisible() {
        return !bInvisible;
    }


    protected void launchProviderListScreen() {
        Intent intent = new Intent();
        intent.setClassName("com.htc.android.mail", "com.htc.android.mail.ProviderListScreen");
        try {
            if (bSense20 == true){
                mHostActivity.startActivityForResult(intent, mWidgetId);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mHostActivity.startActivity(intent);
            }

        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    protected void launchAccountOption() {
        bNeedRefreshAccount = true;
        Intent intent = new Intent("AccountOption");
        intent.setType("com.htc.htcmailwidgets/open");
        try {
            mHostActivity.startActivityForResult(intent, mWidgetId);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void launchAccountList() {
        if (mAccountId == DEFAULT_NO_ACCOUNT || mAccountId == DELETED_ACCOUNT)
        {
            if(mAccounts == null || mAccounts.length == 0)
            {
                if (mAccountId == DELETED_ACCOUNT)
                    mAccountId = DELETED_ACCOUNT_ACQUIRE;
                bNeedRefreshAccount = true;
                launchProviderListScreen();
                return;
            }
        }
        if (mAccountId == DEFAULT_NO_ACCOUNT 
                && mAccounts != null 
                && mAccounts.length == 1) {
            checkAccount();
        } else if (mAccountId == DEFAULT_NO_ACCOUNT 
                && mAccounts != null  
                && mAccounts.length > 1) {
            launchAccountOption();
        } else if (mAccountId == DELETED_ACCOUNT){
            mHostActivity.newHtcAlertDialogBuilder()
                .setTitle(mResContext.getResources().getString(R.string.account_not_existed_title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(mResContext.getResources().getString(R.string.account_not_existed_text))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        Log.d(LOG_TAG, "Delete Mail: onKey: keyCode = " + keyCode);
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_UP:
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                break;
                            default:
                                dialog.dismiss();
                                break;
                        }
                        return false;
                    }
                })
                .setNegativeButton(mResContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(LOG_TAG, "launchAccountList: Delete Mail Account: Cancel");
                        }
                    })
                .setPositiveButton(mResContext.getResources().getString(R.string.ok), 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            Log.d(LOG_TAG, "launchAccountList: Delete Mail Account: OK");
                            mAccountId = DELETED_ACCOUNT_ACQUIRE;
                            if(mAccounts.length == 1) {
                                checkAccount();
                            } else if(mAccounts.length > 1) {
                                launchAccountOption();
                            }
                        }
                    })
                .setCancelable(false)
                .show();
        }
        else
        {
            Log.e(LOG_TAG, "Error: launchAccountList: mAccountId = " + mAccountId);
             bNeedRefreshAccount = true;
             launchProviderListScreen();
        }
    }
    
    private void setAccountProperties(long accountId) {
        setAccountProperties(String.valueOf(accountId), "", "0", "1");
    }

    private void setAccountProperties() {
        setAccountProperties(String.valueOf(mAccountId), mAccountName, String.valueOf(mAccountProtocol),
                mAccountDefaultFolderId+"");
    }
    
    private void getAccountProperties(MailUtils.Account account) {
        mAccountId = account.id;
        mAccountName = account.desc;
        mAccountProtocol = account.protocol;
        mAccountDefaultFolderId = account.defaultfolderid;
    }
   
    private void setAccountProperties(String sId, String sName, String sProtocol, String sDefaultFolderId) {
        Log.e(LOG_TAG, "setAccountProperties: " + sId + ", " + sName + ", " + sProtocol);

        Properties props = new Properties();
        props.setProperty("ACCOUNT_ID", sId);
        props.setProperty("ACCOUNT_NAME", sName);
        props.setProperty("ACCOUNT_PROTOCOL", sProtocol);
        props.setProperty("ACCOUNT_DEFAULTFOLDER", sDefaultFolderId);
        try {
            mHost.store(props);
        } catch (SQLiteFullException e1) {
            e1.printStackTrace();
        }
    }
    
    private void getAccountProperties() {
        Properties props = mHost.load();
        if(props != null) {
            mAccountName = props.getProperty("ACCOUNT_NAME");
            String sDefaultFolder = props.getProperty("ACCOUNT_DEFAULTFOLDER");
            if (sDefaultFolder != null && sDefaultFolder.length() > 0)
            {
                try
                {
                    mAccountDefaultFolderId = Integer.parseInt(sDefaultFolder);
                } catch (NumberFormatException e)
                {
                    mAccountDefaultFolderId = 1;
                }
            }
            String sProtocol = props.getProperty("ACCOUNT_PROTOCOL");
            if (sProtocol != null && sProtocol.length() > 0)
            {
                try
                {
                    mAccountProtocol = Integer.parseInt(sProtocol);
                } catch (NumberFormatException e)
                {
                    mAccountProtocol = 0;
                }
            }
            String sId = props.getProperty("ACCOUNT_ID");
            if (sId != null && sId.length() > 0)
            {
                long accountId = DEFAULT_NO_ACCOUNT;
                try {
                    accountId = Long.parseLong(sId);
                } catch (NumberFormatException e) {
                    accountId = DEFAULT_NO_ACCOUNT;
                }
                mAccountId = accountId;
            }
            Log.d(LOG_TAG, "getAccountProperties: mAccountId = " + mAccountId 
                    + ", mAccountName = " + mAccountName 
                    + ", mAccountProtocol = " + mAccountProtocol
                    + ", mDefaultFolder = " + mAccountDefaultFolderId);
            
        }
    }
    
    private void updateTitle(boolean isdefault) {
            if (isdefault) {
                mTitle.setText(R.string.default_label);
                mTitleShadow.setText(R.string.default_label);
            } else {
                mTitle.setText(mAccountName);
                mTitleShadow.setText(mAccountName);
            }
            mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
    }

    /*
     * This method checks the accounts and behaves depending on the account:
     * - account is DEFAULT_NO_ACCOUNT: if there is only one account, that
     *   account becomes the widget account.
     * - account is valid: check that it still exists.
     * - account is DELETED_ACCOUNT: there was a valid account, but it has been
     *   deleted. A new account has to be chosen, or the account is set to
     *   default.
     */
    private void checkAccount() {
        long start_time = System.currentTimeMillis();
        bNeedRefreshAccount = false;
        bNeedRefreshMail = false;
        bNeedRefreshFlag = false;
        long acc_id = mAccountId;
        mAccounts = MailUtils.getAccounts(mResContext);
        int count = (mAccounts == null ? 0 : mAccounts.length);
        if (count == 0) {
            if (acc_id >= 0) {
                Log.d(LOG_TAG, "checkAccount: account deleted: id = " + acc_id + ", count = " + count);
                acc_id = DELETED_ACCOUNT;
                setAccountProperties(DEFAULT_NO_ACCOUNT);
            } else if (acc_id == DELETED_ACCOUNT_ACQUIRE) {
                acc_id = DELETED_ACCOUNT;
                mAccountId = DELETED_ACCOUNT;
            }
        } else if (count > 0) { // existing account
            if (acc_id == DEFAULT_NO_ACCOUNT && count == 1) { // only one account
                long da_id = mAccounts[0].id;
                getAccountProperties( mAccounts[0]);
                // set account properties and show the first email
                setAccountProperties();
                if (da_id >= 0) {
                    acc_id = da_id;    //set acc_id before calling showPanel
                } else {
                    Log.e(LOG_TAG, "Error: getDefaultAccount(): DEFAULT_NO_ACCOUNT: acc_id = " + acc_id + ", da_id" + da_id);
                }
            } else if (acc_id == DEFAULT_NO_ACCOUNT && count > 1) {// more than one account
                // nothing to do
            } else if (acc_id >= 0) {// existing account
                // check if the account really exists
                Cursor ac = mContentResolver.query(MailUtils.sAccountsURI, null, "_id= " + acc_id, null, null);
                if (ac == null || ac.getCount() == 0) {// account doesn't exists,
                    Log.e(LOG_TAG, "checkAccount: Account Deleted: id = " + acc_id + ", count = " + count);
                    acc_id = DELETED_ACCOUNT;
                    setAccountProperties(DEFAULT_NO_ACCOUNT);
                } else {
                    Log.d(LOG_TAG, "checkAccount: Account Exist: acc_id = " + acc_id);
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_TITLE, 1, 0));
                }
                if(ac != null)
                    ac.close();
            } else if(acc_id == DELETED_ACCOUNT) {
                Log.d(LOG_TAG, "checkAccount: Keeping AccountId Deleted");
            } else if(acc_id == DELETED_ACCOUNT_ACQUIRE) { //par with DELETED_ACCOUNT case
                mAccountId = DEFAULT_NO_ACCOUNT;
                long da_id = mAccounts[0].id;
                getAccountProperties( mAccounts[0]);
                // set account properties and show the first email
                setAccountProperties(); 
                if (da_id >= 0) {
                    acc_id = da_id;    //set acc_id before calling showPanel
                    Log.d(LOG_TAG, "checkAccount: Deleted Account Acquire New Account: acc_id = " + acc_id);    
                } else {
                    Log.e(LOG_TAG, "Error: getDefaultAccount(): DELETED_ACCOUNT_ACQUIRE: acc_id = " + acc_id + ", da_id" + da_id);
                }
            } else {
              Log.e(LOG_TAG, "Error: checkAccount -- mAccountId = " + mAccountId);   
            }
        }
        
        Log.d(LOG_TAG, "checkAccount: mAccountId = " + mAccountId + ", acc_id = " + acc_id);   

        mAccountId = acc_id;
        if(mAccountId >= 0) {
            bNeedRefreshMail = true;
            if (!bInRefresh) {
                Log.d(LOG_TAG, "checkAccount: sMSG_START_QUERY_MAIL: mAccountId = " + mAccountId); 
                bHaveAccountName = true;
                mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
                if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                    mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
            }
            if(mUiHandler.hasMessages(sUIMSG_UPDATE_TASKBAR))
                mUiHandler.removeMessages(sUIMSG_UPDATE_TASKBAR);
            mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_TASKBAR);
            mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PROGRESS);
            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_TITLE, 1, 0));
        } else {
            bHaveAccountName = false;
            if(!bSense20) {
                Log.d(LOG_TAG, "checkAccount: MSG_WIDGET_SHOW_PANEL: mAccountId = " + mAccountId); 
                 mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
            } else if(count > 1){
                launchAccountOption();
            } else if(mAccountId == DELETED_ACCOUNT && count == 0) {
                mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_TITLE, 0, 0));
                mHandler.sendEmptyMessageDelayed(sMSG_LAUNCH_PROVIDER_SCREEN, ANIMATION_DELAYED);
            } else if(mAccountId == DELETED_ACCOUNT && count == 1) {
                getAccountProperties(mAccounts[0]);
                setAccountProperties();
                bNeedRefreshMail = true;
            if (!bInRefresh) {
                bHaveAccountName = true;
                mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
                if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                    mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
            }
            mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_TITLE, 1, 0));
                return;
            }
            mWhere = null;
        }
        long end_time = System.currentTimeMillis();
        Log.d(LOG_TAG, "check account spend time: " + (end_time - start_time) + "ms");
        bInitialize = true;
    }

    private void startMissedMessageQuery() {
        Log.d(LOG_TAG, "startMessageQuery>");
        long start_time = System.currentTimeMillis();

        if (mAccountId < 0) {
            Log.d(LOG_TAG, "!!!!! NO_ACCOUNT !!!!!");
            bInRefresh = false;
            if(mUiHandler.hasMessages(sUIMSG_WIDGET_SHOW_PANEL))
                mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PANEL);
            mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
        } else {
            if (bIsESAStop == false)
                stopEascSync(true);
            bInRefresh = true;

            if(mWhere == null) {
                mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
            }
            if (mWhere == null) {
                Log.e(LOG_TAG, "Error: showMails: where == null");
                bInRefresh = false;
                return;
            }
            if (bNeedExtractMailCursor == false && bFromIntent == false) {//first query
                renewCursor("limit " + MAILLIST_UPDATE_FIRST_QUERY, token_limit_10_query);
            } else {
                if(bFirstRunQueryCompleted && bSecondRunQueryCompleted) { 
                    renewCursor(null, token_full_requery);
                } else {  //Just second time in
                    renewCursor(null, token_full_query); 
                }
            }
            bInRefresh = false;
        }

        long end_time = System.currentTimeMillis();
        Log.d(LOG_TAG, "Start Missed Message Query spend time: " + (end_time - start_time) + "ms");
    }
    
    private void startMissedMessageQuery2() {
        Log.d(LOG_TAG, "startMessageQuery2>");
        long start_time = System.currentTimeMillis();

        if (mAccountId < 0) {
            Log.d(LOG_TAG, "!!!!! NO_ACCOUNT !!!!!");
            bInRefresh = false;
            if(mUiHandler.hasMessages(sUIMSG_WIDGET_SHOW_PANEL))
                mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PANEL);
            mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
        } else {
            if (bIsESAStop == false)
                stopEascSync(true);
            bInRefresh = true;

            if(mWhere == null) {
                mWhere = getWhere(mAccountId, mAccountDefaultFolderId);
            }
            if (mWhere == null) {
                Log.e(LOG_TAG, "Error: showMails: where == null");
                bInRefresh = false;
                return;
            }
            if(bFirstRunQueryCompleted && bSecondRunQueryCompleted) {
                renewCursor(null, token_full_requery);
            } else {  //Just second time in
                renewCursor(null, token_full_query);
            }

            bInRefresh = false;
        }

        long end_time = System.currentTimeMillis();
        Log.d(LOG_TAG, "Start Missed Message Query spend time: " + (end_time - start_time) + "ms");
    }
    
    private boolean getColumnIndex(Cursor cursor) {
        if(cursor == null || cursor.isClosed())
            return false;
        try {
            _col_id = cursor.getColumnIndexOrThrow("_id");
            _col_subject = cursor.getColumnIndexOrThrow("_subject");
            _col_internaldate = cursor.getColumnIndexOrThrow("_internaldate");
            _col_from = cursor.getColumnIndexOrThrow("_from");
            _col_fromEmail = cursor.getColumnIndexOrThrow("_fromEmail");
            _col_flags = cursor.getColumnIndexOrThrow("_flags");
            _col_read = cursor.getColumnIndexOrThrow("_read");
            _col_account = cursor.getColumnIndexOrThrow("_account");
            _col_incAttachment = cursor.getColumnIndexOrThrow("_incAttachment");
            _col_importance = cursor.getColumnIndexOrThrow("_importance");
            _col_mailAct = cursor.getColumnIndexOrThrow("_mailAct");
            _col_messageClassInt = cursor.getColumnIndexOrThrow("_messageClassInt");
            _col_subjtype = cursor.getColumnIndexOrThrow("_subjtype");
        } catch(Exception ex) {
            Log.e(LOG_TAG, "Exception: getColumnIndex...");
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    

    private String getWhere(long accountId, int defaultfolderId) {
        long mailboxId = MailUtils.getDefaultMailBoxId(mResContext, accountId, mAccountDefaultFolderId);
        if (mailboxId < 0) {
            Log.e(LOG_TAG, "Error: getWhere: accountId = " + accountId + ", mailboxId = " + mailboxId);
            if (mHandler.hasMessages(sMSG_START_CHECK_ACCOUNT))
                mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
            mHandler.sendEmptyMessageDelayed(sMSG_START_CHECK_ACCOUNT, 500);
            return null;
        }

      String where = "_account=" + accountId
                + " AND _del=-1"
                + " AND _mailboxId=" + mailboxId;
        Log.d(LOG_TAG, "getWhere: where = " + where);
        return where;
    }

    private CharSequence getDateString(long date) {

        Calendar today = Calendar.getInstance();
        if (mCalendar == null)
            mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(date);

        long millis = date;
        CharSequence sequence = null;
        Time nowTime = new Time();
        long currMillis = System.currentTimeMillis();
        nowTime.set(currMillis);
        int weekday = nowTime.weekDay;
        nowTime.set(0, 0, 0, nowTime.monthDay, nowTime.month, nowTime.year);
        long lToday = nowTime.toMillis(false);
        long yesterday = lToday - DateUtils.DAY_IN_MILLIS;
        long todayValues =  currMillis/DateUtils.DAY_IN_MILLIS;
        Calendar yearStart = Calendar.getInstance();
        yearStart.set(nowTime.year, 0, 1, 0, 0, 0);
        
        if ((today.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR) 
                && (today.get(Calendar.DAY_OF_YEAR) == mCalendar.get(Calendar.DAY_OF_YEAR)))) {
            sequence = DateFormat.getTimeFormat(mResContext).format(date);
        } else if(millis < lToday && millis >= yesterday) {
            sequence = mResContext.getText(R.string.yesterday);
        } else if(weekday != -1 && (todayValues - weekday + 1L)* DateUtils.DAY_IN_MILLIS < millis) {
            nowTime.set(millis);
            sequence = android.text.format.DateUtils.getDayOfWeekString(nowTime.weekDay + 1, android.text.format.DateUtils.LENGTH_LONG);
        } else if(millis >= yearStart.getTimeInMillis()) {
            nowTime.set(millis);
            String month = android.text.format.DateUtils.getMonthString(nowTime.month, DateUtils.LENGTH_MEDIUM);
            sequence = month + " " + nowTime.monthDay;
        } else {
            CharSequence currentFormat = "MM/dd/yy";
            sequence = DateFormat.format(currentFormat, date);
        }
        return sequence;
    }
    
    private void stopEascSync(boolean stop) {
        Log.d(LOG_TAG, "stopEascSync: " + stop);
        mHandler.removeMessages(sMSG_ON_RESUME_EASC_SYNC);
        mHandler.removeMessages(sMSG_ON_STOP_EASC_SYNC);
        bIsESAStop = stop;
        if(stop == true) {
            mHandler.sendEmptyMessage(sMSG_ON_STOP_EASC_SYNC);
        } else {
            mHandler.sendEmptyMessageDelayed(sMSG_ON_RESUME_EASC_SYNC, DELAY_ON_RESUME_EASC_SYNC);
        }
    } 
    
    private void showPanel() {
            hideLoadMessage();
            if (mAccountId < 0) {
                mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
                if(mAccountId == DEFAULT_NO_ACCOUNT) {
                    Log.d(LOG_TAG, "showPanel: DEFAULT_NO_ACCOUNT");
                    mTitle.setText(R.string.default_label);
                    mTitleShadow.setText(R.string.default_label);
                    mHintView.setText(R.string.no_account_alert);
                    mHintView.setVisibility(View.VISIBLE);
                } else if(mAccountId == DELETED_ACCOUNT) {
                    Log.d(LOG_TAG, "showPanel: DELETED_ACCOUNT");
                    mTitle.setText(R.string.default_label);
                    mTitleShadow.setText(R.string.default_label);
                    mHintView.setText(R.string.account_has_been_deleted);
                    mHintView.setVisibility(View.VISIBLE);
                    if (mMailInfo != null)
                    {
                        mMailInfo.clear();
                        mMailIDs.clear();
                        mMailInfo = null;
                        mMailIDs = null;
                        initialize();
                        bInvisible = false;
                    }
                    mMailAdapter.changeAdapter(null);
                    mAccountId = DEFAULT_NO_ACCOUNT;
                    bNeedRefreshAccount = true;
                    updateNotificationCount(0);
                }
            } else {
                Log.d(LOG_TAG, "showPanel: Got Account");
                this.mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
                if (mCursorCount > 0) {
                    Log.d(LOG_TAG, "showPanel: Got Account -- Got mail");
                    mHintView.setVisibility(View.INVISIBLE);
                } else {
                    Log.d(LOG_TAG, "showPanel: Got Account -- No Mail");
                    mHintView.setVisibility(View.VISIBLE);        
                }
            }
            if(!bInvisible)
                setTaskBar();
            mHostActivity.enableScroll(true);
    }
    
    private void renewCursor(String limit, int token) {
        if (mWhere != null) {
            String order = "_internaldate desc";
            if(limit != null)
                order = order + " " + limit;

            if(mQueryHandler == null)
                mQueryHandler = new QueryHandler(mContentResolver);
            mQueryHandler.startQuery(token, null, MailUtils.sMessagesURI,
                    MailUtils.sMAIL_PROJECTION, mWhere, null, order);
        }
    }
    
    public void extractMailData(Cursor cursor, boolean updateUI) {
        Log.d(LOG_TAG, "updateUI status:" + updateUI);
        if(mUiHandler.hasMessages(sUIMSG_UPDATE_MAILDATA))
            mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA);

        if(cursor != null) {
            getColumnIndex(cursor);
            int cursor_size = cursor.getCount();
            if (cursor_size == 0) { // no more mails
                if (cursor != null && !cursor.isClosed()) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                    if (mProcessIndex >= mCursorCount) {
                        bNeedExtractMailCursor = false;
                        if (bFirstRunQuery) {
                            bFirstRunQueryCompleted = true;
                            bRefetchAllMails = false;
                            bFirstRunQuery = false;
                        }
                        if (bSecondRunQuery) {
                            bFirstRunQueryCompleted = true;
                            bSecondRunQueryCompleted = true;
                            bSecondRunQuery = false;
                            mProcessBodyIndex = 0;
                            mProcessDateIndex = 0;
                            mProcessContactIndex = 0;
                            if (mMailInfo != null)
                                mMailInfo.trimToSize();
                            if (mMailIDs != null)
                                mMailIDs.trimToSize();
                            if(bNeedUpdateContactToUI)
                                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
                        }
                    } else {
                        if (bFirstRunQuery == true) {
                            bFirstRunQueryCompleted = false;
                            bFirstRunQuery = false;
                        }
                        if (bSecondRunQuery == true) {
                            bFirstRunQueryCompleted = true;
                            bSecondRunQueryCompleted = false;
                            bSecondRunQuery = false;
                        }
                        if (mMailInfo != null)
                            mMailInfo.trimToSize();
                        if (mMailIDs != null)
                            mMailIDs.trimToSize();
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                    }
                    cursor.close();
                }
                if (bIsESAStop) {
                    stopEascSync(false);
                }
                return;
            }

            boolean needResize = true;
            boolean bHaveNewMail = false;
            int mailsize = 0; //the last saved mails size
            int offset = 0;
            try {
                if (mMailInfo != null) {
                    mailsize = mMailInfo.size();
                    Log.d(LOG_TAG, "mMailInfo size:" + mailsize + ", current cursor size:" + cursor_size);
                    offset = mailsize - cursor_size;
                    if (mailsize != cursor_size)
                        needResize = true;
                    else
                        needResize = false;
                }
                if (needResize == true) { //first in, or the number of mails changed
                    if (bFirstRunQuery == true) {
                        if (mMailInfo == null) {
                            mMailInfo = new ArrayList<MailData>(cursor_size);
                        } else {
                            if(offset > 0){
                                // more mails saved than queried: keep only the first cursor_size mails
                                List<MailData> subMailInfo = mMailInfo.subList(0, cursor_size);
                                for(int i = 0; i < subMailInfo.size(); i++)
                                    mMailInfo_temp.add(subMailInfo.get(i));
                                mMailInfo = (ArrayList<MailData>) mMailInfo_temp.clone();
                                mMailInfo_temp.clear();
                            }
                            mMailInfo.trimToSize();
                            mMailInfo.ensureCapacity(cursor_size);
                        }
                        if (mMailIDs == null)
                            mMailIDs = new ArrayList<Long>(cursor_size);
                        else {
                            mMailIDs.clear();
                            mMailIDs.trimToSize();//release memory
                            mMailIDs.ensureCapacity(cursor_size);
                        }
                        //have first query
                        mProcessIndex = 0;
                    } else if (bSecondRunQuery == true) {
                        if (mMailInfo == null) {
                            mMailInfo = new ArrayList<MailData>(cursor_size);
                            mMailIDs = new ArrayList<Long>(cursor_size);
                            mProcessIndex = 0;
                        } else if (!bSecondRunQueryCompleted) {
                            if (cursor_size < mMailInfo.size()) {
                                mProcessIndex = 0;
                            } else {
                                mProcessIndex = mMailInfo.size();
                            }
                            if (cursor_size > mCursorCount || offset < 0) {
                                bHaveNewMail = true;
                            } else {
                                bHaveNewMail = false;
                            }
                            mMailInfo.ensureCapacity(cursor_size);
                            mMailIDs.clear();
                            mMailIDs.trimToSize();
                            mMailIDs.ensureCapacity(cursor_size);
                        } else {
                            if (cursor_size < mMailInfo.size()) {
                                mProcessIndex = 0;
                            } else {
                                mProcessIndex = mMailInfo.size();
                            }
                            mMailInfo.ensureCapacity(cursor_size);
                            mMailIDs.clear();
                            mMailIDs.trimToSize();
                            mMailIDs.ensureCapacity(cursor_size);
                        }

                        if (bHaveNewMail) {
                            mProcessIndex = 0;
                        }
                    } else {
                        if (mMailInfo == null) {
                            mMailInfo = new ArrayList<MailData>(cursor_size);
                        } else {
                            mMailInfo.ensureCapacity(cursor_size);
                        }
                        if (mMailIDs == null) {
                            mMailIDs = new ArrayList<Long>(cursor_size);
                        } else {
                            mMailIDs.clear();
                            mMailIDs.trimToSize();//release memory
                            mMailIDs.ensureCapacity(cursor_size);
                        }
                        if (cursor_size > mCursorCount || offset < 0) {
                            bHaveNewMail = true;
                        } else {
                            bHaveNewMail = false;
                        }
                        if (bHaveNewMail == true) {
                            mProcessIndex = 0;
                        }
                    }
                }

                // fewer mails than before: the ones past the cursor's end are gone
                if (mMailInfo != null && mMailInfo.size() > cursor_size)
                    mMailInfo.subList(cursor_size, mMailInfo.size()).clear();
                int position = mProcessIndex;
                mCursorCount = cursor_size;
                MailData mail;
                if (cursor.getPosition() < 0)
                    cursor.moveToFirst();

                if (position == 0) {
                    cursor.moveToFirst();
                } else if (position < cursor_size) {
                    cursor.moveToPosition(position);
                }

                // stays true when the loop stops because of pause or a pending mail status change
                boolean bInterrupted = true;
                while (!bInvisible && !bNeedMailChange) {
                    if (bWidgetDestroy == true) {
                        bWidgetDestroy = false;
                        if (mMailInfo != null)
                            mMailInfo.clear();
                        mMailInfo = null;
                        if (mMailIDs != null)
                            mMailIDs.clear();
                        mMailIDs = null;
                        bInterrupted = false;
                        break;
                    }
                    mail = extractMailData(cursor);
                    if ((mMailInfo != null && mMailIDs != null && mMailIDs.contains((long) mail.mId))) {
                        position++;
                        mProcessIndex = position;
                    } else {
                        if (mMailInfo != null) {
                            if (mMailInfo.size() <= mProcessIndex)
                                mMailInfo.add(mail);
                            else
                                mMailInfo.set(position, mail);
                        }
                        if (mMailIDs != null) {
                            if (mMailIDs.size() <= mProcessIndex)
                                mMailIDs.add((long) mail.mId);
                            else
                                mMailIDs.set(position, (long) mail.mId);
                        }
                        position++;
                        mProcessIndex = position;
                        if (updateUI) {
                            if (position < 10 && !bSecondRunQuery)
                                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mail));
                            else if( position % MAILLIST_UPDATE_ITEMS == 0) {
                                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, position, 0, null));
                            }
                        }
                    }
                    if (cursor.moveToNext() == false || position == cursor_size) {
                        bNeedRefreshMail = false;
                        bInterrupted = false;
                        break;
                    }
                }
                if (bInterrupted) {
                    mProcessIndex = position;  //for mails operation notify, first onResume, then uiupdate
                    bNeedRefreshMail = true;
                    bRefetchAllMails = true;
                    if (bNeedMailChange)
                        mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
                }
                
            } catch (Throwable e) {
                if (cursor != null && !cursor.isClosed()) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                    if (mProcessIndex >= mCursorCount) {
                        bNeedExtractMailCursor = false;
                        if (bFirstRunQuery) {
                            bFirstRunQueryCompleted = true;
                            bRefetchAllMails = false;
                            bFirstRunQuery = false;
                        }
                        if (bSecondRunQuery) {
                            bFirstRunQueryCompleted = true;
                            bSecondRunQueryCompleted = true;
                            bSecondRunQuery = false;
                            mProcessBodyIndex = 0;
                            mProcessDateIndex = 0;
                            mProcessContactIndex = 0;
                            if (mMailInfo != null)
                                mMailInfo.trimToSize();
                            if (mMailIDs != null)
                                mMailIDs.trimToSize();
                            if(bNeedUpdateContactToUI)
                                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
                        }
                    } else {
                        if (bFirstRunQuery == true) {
                            bFirstRunQueryCompleted = false;
                            bFirstRunQuery = false;
                        }
                        if (bSecondRunQuery == true) {
                            bFirstRunQueryCompleted = true;
                            bSecondRunQueryCompleted = false;
                            bSecondRunQuery = false;
                        }
                        if (mMailInfo != null)
                            mMailInfo.trimToSize();
                        if (mMailIDs != null)
                            mMailIDs.trimToSize();
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                    }
                    cursor.close();
                }
                if (bIsESAStop) {
                    stopEascSync(false);
                }

                throw e;
            }

            if (cursor != null && !cursor.isClosed()) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                if (mProcessIndex >= mCursorCount) {
                    bNeedExtractMailCursor = false;
                    if (bFirstRunQuery) {
                        bFirstRunQueryCompleted = true;
                        bRefetchAllMails = false;
                        bFirstRunQuery = false;
                    }
                    if (bSecondRunQuery) {
                        bFirstRunQueryCompleted = true;
                        bSecondRunQueryCompleted = true;
                        bSecondRunQuery = false;
                        mProcessBodyIndex = 0;
                        mProcessDateIndex = 0;
                        mProcessContactIndex = 0;
                        if (mMailInfo != null)
                            mMailInfo.trimToSize();
                        if (mMailIDs != null)
                            mMailIDs.trimToSize();
                        if(bNeedUpdateContactToUI)
                            mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
                    }
                } else {
                    if (bFirstRunQuery == true) {
                        bFirstRunQueryCompleted = false;
                        bFirstRunQuery = false;
                    }
                    if (bSecondRunQuery == true) {
                        bFirstRunQueryCompleted = true;
                        bSecondRunQueryCompleted = false;
                        bSecondRunQuery = false;
                    }
                    if (mMailInfo != null)
                        mMailInfo.trimToSize();
                    if (mMailIDs != null)
                        mMailIDs.trimToSize();
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                }
                cursor.close();
            }
            if (bIsESAStop) {
                stopEascSync(false);
            }
        }
    }
    
    public void extractMailData2(Cursor cursor) {
        if(mUiHandler.hasMessages(sUIMSG_UPDATE_MAILDATA))
            mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA);
        if(mUiHandler.hasMessages(sUIMSG_UPDATE_MAILDATA_TEMP))
            mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA_TEMP);
        if(cursor != null) {
            getColumnIndex(cursor);
            int cursor_size = cursor.getCount();
            boolean bTerminated = false;
            boolean bRequery = false;
            if (mCursorCount < cursor_size) {
                extractMailData(cursor, true);
                bNeedRefreshMail = false;
                bTerminated = false;
            } else {
                if (cursor_size == 0) {
                    bTerminated = true;
                    if (cursor != null && !cursor.isClosed()) {
                        if(bRequery == true) {
                            if (mMailInfo != null)
                                mMailInfo.trimToSize();
                            if (mMailIDs != null)
                                mMailIDs.trimToSize();
                            extractMailData(cursor, true);
                        } else {
                            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                            cursor.close();
                            if(!bTerminated) {
                                if(mbTimeChanged || bNeedRefreshDateTime){
                                    mProcessDateIndex = 0;
                                    if (mHandler.hasMessages(sMSG_TIME_CHANGED))
                                        mHandler.removeMessages(sMSG_TIME_CHANGED);
                                    mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
                                }
                            }
                        }
                    }
                    if (bIsESAStop) {
                        stopEascSync(false);
                    }
                } else {
                    bTerminated = false;
                    try {
                        mMailInfo_temp = new ArrayList<MailData> ();
                        mMailIDs_temp = new ArrayList<Long> ();
                        MailData mail;
                        int position = mProcessIndex;
                        if (position == 0) {
                            cursor.moveToFirst();
                        } else if (position < cursor_size) {
                            cursor.moveToPosition(position);
                        }
                        // stays true when the loop stops because of pause or a pending mail status change
                        boolean bInterrupted = true;
                        while (!bInvisible && !bNeedMailChange) {
                            if(bWidgetDestroy == true) {
                                bWidgetDestroy = false;
                                bTerminated = true;
                                if (mMailInfo != null)
                                    mMailInfo.clear();
                                mMailInfo = null;
                                if (mMailIDs != null)
                                    mMailIDs.clear();
                                mMailIDs = null;
                                bInterrupted = false;
                                break;
                            }
                            long id = cursor.getInt(_col_id);
                            boolean bCopiedAll = false;
                            if(!mMailIDs.contains(id)) {
                                mail = extractMailData(cursor);
                                mMailInfo_temp.add(mail);
                                mMailIDs_temp.add(id);
                                position++;
                                mProcessIndex = position;
                            } else {
                                bReQueryAll = false;
                                int end = 0;
                                int size = 0;
                                
                                cursor.moveToLast();
                                mail = extractMailData(cursor);
                                id = mail.mId;
                                if(!mMailIDs.contains(id)) {
                                    // the last mail is new: keep all known mails after the new ones
                                    size = mMailInfo.size();
                                    for(int i = 0; i < size ; i++) {
                                        mMailInfo_temp.add(mMailInfo.get(i));
                                        mMailIDs_temp.add(mMailIDs.get(i));
                                    }
                                    position += size;
                                    mProcessIndex = position;
                                    bCopiedAll = true;
                                } else {
                                    end = mMailIDs.lastIndexOf(id) + 1;
                                    if(end > mMailInfo.size() || end > mMailIDs.size()) {
                                        bRequery = true;
                                        mMailInfo_temp.clear();
                                        mMailIDs_temp.clear();
                                        mMailInfo_temp = null;
                                        mMailIDs_temp = null;
                                        mProcessIndex = 0;
                                        bInterrupted = false;
                                        break;
                                    }
                                    for(int i = 0; i < end && position != cursor_size; i++) {
                                        cursor.moveToPosition(position);
                                        // the row's own known mail, found by id: mails may have gone in between
                                        int k = mMailIDs.indexOf((long) cursor.getInt(_col_id));
                                        MailData known = k < 0 ? extractMailData(cursor) : mMailInfo.get(k);
                                        known.mIsUnread = (cursor.getInt(_col_read) & 1) == 0;
                                        known.mMailAct = cursor.getInt(_col_mailAct);
                                        mMailInfo_temp.add(known);
                                        mMailIDs_temp.add((long) known.mId);
                                        position++;
                                    }
                                }
                            }
                            if (bCopiedAll || cursor.moveToNext() == false || position == cursor_size) {
                                bNeedRefreshMail = false;
                                mMailInfo = (ArrayList<MailData>) mMailInfo_temp.clone();
                                mMailIDs = (ArrayList<Long>) mMailIDs_temp.clone();
                                mMailInfo_temp.clear();
                                mMailIDs_temp.clear();
                                bInterrupted = false;
                                break;
                            }
                        }
                        if (bInterrupted) {
                            mProcessIndex = position;
                            bNeedRefreshMail = true;
                            bTerminated = true;
                            if (bNeedMailChange)
                                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
                        }
                    } catch (Throwable e) {
                        if (cursor != null && !cursor.isClosed()) {
                            if(bRequery == true) {
                                if (mMailInfo != null)
                                    mMailInfo.trimToSize();
                                if (mMailIDs != null)
                                    mMailIDs.trimToSize();
                                extractMailData(cursor, true);
                            } else {
                                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                                cursor.close();
                                if(!bTerminated) {
                                    if(mbTimeChanged || bNeedRefreshDateTime){
                                        mProcessDateIndex = 0;
                                        if (mHandler.hasMessages(sMSG_TIME_CHANGED))
                                            mHandler.removeMessages(sMSG_TIME_CHANGED);
                                        mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
                                    }
                                }
                            }
                        }
                        if (bIsESAStop) {
                            stopEascSync(false);
                        }
                        throw e;
                    }
                    
                    if (cursor != null && !cursor.isClosed()) {
                        if(bRequery == true) {
                            if (mMailInfo != null)
                                mMailInfo.trimToSize();
                            if (mMailIDs != null)
                                mMailIDs.trimToSize();
                            extractMailData(cursor, true);
                        } else {
                            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, mProcessIndex, 0, null));
                            cursor.close();
                            if(!bTerminated) {
                                if(mbTimeChanged || bNeedRefreshDateTime){
                                    mProcessDateIndex = 0;
                                    if (mHandler.hasMessages(sMSG_TIME_CHANGED))
                                        mHandler.removeMessages(sMSG_TIME_CHANGED);
                                    mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
                                }
                            }
                        }
                    }
                    if (bIsESAStop) {
                        stopEascSync(false);
                    }
                }
            }           
        }
    }

    private MailData extractMailData(Cursor cursor) {
        MailData mail = new MailData();
        mail.mProtocol = mAccountProtocol;
        mail.mId = cursor.getInt(_col_id);
        mail.mPosition = cursor.getPosition();
        mail.mInternaldate = cursor.getLong(_col_internaldate);
        mail.mAccountId = cursor.getInt(_col_account);
        
        mail.mFrom = cursor.getString(_col_from);
        mail.mDate = cursor.getLong(_col_internaldate);
        mail.mSubject = cursor.getString(_col_subjtype) +cursor.getString(_col_subject);
        mail.mDateString = getDateString(mail.mInternaldate);
        mail.mIsUnread = (cursor.getInt(_col_read) & 1) == 0;
        mail.mFlag = cursor.getInt(_col_flags);
        mail.mFromEmail = cursor.getString(_col_fromEmail);
        mail.mCalendar = cursor.getInt(_col_messageClassInt)
                == EAS_MESSAGE_CLASS_INT_IPM_Schedule_Meeting_Request ? 1 : 0;
        mail.mAttachment = cursor.getInt(_col_incAttachment) > 0 ? 1 : 0;
        mail.mImportance = cursor.getInt(_col_importance);
        mail.mMailAct = cursor.getInt(_col_mailAct);
        mail.mContactId = MailUtils.getContactFromEmail(mResContext, mail.mFromEmail);
        if(mail.mContactId >= 0) {
            int index_ = idExistinChangeContactList(mail.mContactId);
            if(index_ < 0) {
                MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, mail.mContactId);
                if(info != null) {
                    mail.mFrom = info.name;
                    if (mContactAry == null)
                        mContactAry = new ArrayList<Contacts_>();
                    if(index_ < 0) {
                        Contacts_ info_ =  new Contacts_();
                        info_.pid_ = mail.mContactId;
                        info_.display_name_ = info.name;
                        mContactAry.add(info_);
                    } else if (mContactAry != null && mContactAry.size() > index_){
                        Contacts_ info_ =  mContactAry.get(index_);
                        info_.display_name_ = info.name;
                        mContactAry.set(index_, info_);
                    }
                }
            } else {
                mail.mFrom = mContactAry.get(index_).display_name_;
            }
        }
        return mail;
    }

    private int idExistinChangeContactList(long pid) {
        int size = mContactAry == null ? -1 : mContactAry.size();
        for(int i = 0; i < size; i++) {
            if(mContactAry.get(i).pid_ == pid)
                return i;
        }
        return -1;
    }
    
    public void extractMailBody() {
        if(mMailInfo == null)
            return;

        int size = mMailInfo.size();
        int loop = mProcessBodyIndex;
        MailData data;
        if (loop < size) {
            try {
                // stays true when the loop stops because of pause or a pending mail status change
                boolean bInterrupted = true;
                while (!bInvisible && !bNeedMailChange) {
                    if(bWidgetDestroy == true) {
                        bWidgetDestroy = false;
                        if (mMailInfo != null)
                            mMailInfo.clear();
                        mMailInfo = null;
                        if (mMailIDs != null)
                            mMailIDs.clear();
                        mMailIDs = null;
                        mProcessBodyIndex = 0;
                        bExtractMailBody= false;
                        bInterrupted = false;
                        break;
                    }
                    bExtractMailBody = true;
                    if (mMailInfo == null || mMailInfo.size() < loop) {
                        bInterrupted = false;
                        break;
                    }
                    data = null;
                    try {
                        data = mMailInfo.get(loop);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                   
                    if(data == null) {
                        bInterrupted = false;
                        break;
                    }
                    data.mContactId = MailUtils.getContactFromEmail(mResContext, data.mFromEmail);
                    if(data.mContactId >= 0) {
                        int index_ = idExistinChangeContactList(data.mContactId);
                        if(index_ < 0) {
                            MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, data.mContactId);
                            if(info != null) {
                                data.mFrom = info.name;
                                if (mContactAry != null) {
                                    Contacts_ info_ =  new Contacts_();
                                    info_.pid_ = data.mContactId;
                                    info_.display_name_ = info.name;
                                    mContactAry.add(info_);
                                }
                            }
                        }else {
                            data.mFrom = mContactAry.get(index_).display_name_;
                        }
                    }
                    // the body and the sender's photo, once for each mail
                    if (!data.bHasMailBody) {
                        data.mBody = MailUtils.getMailBody(mResContext, data.mId);
                        data.bHasMailBody = true;
                        MailUtils.ContactInfo photo = MailUtils.getSpecifiedContactInfo(mResContext, data.mContactId);
                        if (photo != null && photo.photo_id > 0)
                            data.mPhoto = HtcContactsContract.ThumbnailsSequence.loadThumbnail(photo.photo_id, null);
                    }

                    if(mMailInfo == null) {//application is destroyed
                        bExtractMailBody = false;
                        bInterrupted = false;
                        break;
                    } else {
                         if(mMailInfo.size() < loop) {
                             bInterrupted = false;
                             break;
                         }
                         mMailInfo.set(loop, data);
                         mProcessBodyIndex++; 
                        loop++;
                        if (loop >= size || bExtractMailBodyTerminated) {
                            bExtractMailBodyTerminated = false;
                            bInterrupted = false;
                            break;
                        }
                    }
                }
                if (bInterrupted) {
                    bNeedRefreshBody = true;
                    bExtractMailBody = false;
                    if (bNeedMailChange)
                        mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
                }
            } catch (Throwable e) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                throw e;
            }
            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
        }
    }
    
    protected void launchDetail(int messageId, String account, boolean isExchange) {
        if(mAccountId < 0) {
            Log.e(LOG_TAG, "Error: launchDetail: mAccountId = " + mAccountId);
        } else if(messageId < 0) {
            Log.e(LOG_TAG, "Error: launchDetail: messageId = " + messageId);
        } else {
            Uri uri = Uri.parse("content://mail/messages/" + messageId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("accountID", mAccountId);
            intent.putExtra("position", mCurrentPosition);
            intent.putExtra("sortRule", "_internaldate collate nocase desc, _internaldate desc");
            if (mWhere == null)
                intent.putExtra("where", getWhere(mAccountId, mAccountDefaultFolderId));
            else
                intent.putExtra("where", mWhere);
            Log.e(LOG_TAG, "LaunchDetail: mAccountId = " + mAccountId + ", message id:" + messageId);
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mHostActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void showHeaderView(int count, long time) {
        boolean bShow = (count > 0);
        if (mAgendaListView != null) {
            mAgendaListView.setVisibility(bShow == true ? View.VISIBLE :View.INVISIBLE);
            if (mHintView != null) {
                if(!bShow) {
                    mHintView.setVisibility(View.VISIBLE);//if current folder has no mail, show "no message to display" message
                    mHintView.setText(R.string.empty_msg);
                } else {
                    mHintView.setVisibility(View.INVISIBLE);//if current folder has mails, hide  "no message to display" message
                }
            }
        }
        mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
        mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_HIDE_PROGRESS);
    } 
    
    private CharSequence getUpdateTimeString(long time) {
        long current_time = System.currentTimeMillis();
        long diff_time = current_time - time;
        long quotient = (long)(diff_time/(60*60*1000.0f));
        CharSequence timeString_;
        if (quotient >= 1 && quotient < 24) {
            timeString_ = getDateString(time);
        } else {
            timeString_ = DateFormat.getTimeFormat(mResContext).format(time);
        }
        return timeString_;
    }
    
    private void updateNotificationCount(int notify_count) {
       if(mTaskBar != null) {
           mTaskBar.setCountIndicatorVisibility(notify_count > 0 ? View.VISIBLE : View.INVISIBLE);
           if(notify_count > 0) {
               if(notify_count <= MAXIMUN_NOTIFICATION)
                   mTaskBar.setCountIndicator(notify_count);
               else
                   mTaskBar.setCountIndicator("99+");
           } else {
               mTaskBar.setCountIndicatorVisibility(View.INVISIBLE);
           }
       }
    }
    
    private void updateContactStatus() {
        if(mChangedIDList == null) {
            bNeedUpdateContactStatus = false;
            return;
        }
        int length = mChangedIDList.size();
        for(int i = 0; i < length; i++) {
            // contact change
            int index = idExistinChangeContactList(mChangedIDList.get(i).longValue());
            if (index < 0) { // add one more for temporarilly save
                if (mContactAry == null)
                    mContactAry = new ArrayList<Contacts_>();
                Contacts_ c = new Contacts_();
                MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, mChangedIDList.get(i).longValue());
                if (info != null) {
                    c.pid_ = mChangedIDList.get(i).longValue();
                    c.display_name_ = info.name;
                    mContactAry.add(c);
                }
            } else {
                Contacts_ c = mContactAry.get(index);
                MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, c.pid_);
                if (info != null) {
                    c.display_name_ = info.name;
                    mContactAry.set(index, c);
                }
            }
        }
        bNeedUpdateContactStatus = false;
    }
    
    private void updateMailStatus() {
        if(mChangedMap == null)
        {
            bNeedMailChange = false;
            return;
        }

        int length = mChangedMap.size();
        int flag = 0;
        for(int i = 0; i < length; i++)
        {
            int index = mMailIDs.indexOf(mChangedMap.get(i).messageId_);
            if (index < 0 || index >= mMailInfo.size() || index >= mMailIDs.size())
                continue;

            MailStatus status = mChangedMap.get(i);
            if (status.marked_ == State.EN_TRUE)
                flag = 2;
            else
                flag = 0;
            if(status.marked_ != State.EN_NOCHANGE)
                mMailInfo.get(index).mFlag = flag; // use flag
            if (status.unread_ != State.EN_NOCHANGE)
                mMailInfo.get(index).mIsUnread = status.unread_ == State.EN_TRUE ? true : false;
            if (status.deleted_ == State.EN_TRUE)
            {
                mMailInfo.remove(index);
                mMailIDs.remove(index);
                mMailInfo.trimToSize();
                mMailIDs.trimToSize();
            }
        }

        mChangedMap.clear();
        mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_MAILDATA);// force update UI

        bNeedMailChange = false;
        mCursorCount = mMailInfo.size(); // synchronize account cursor
        
        Log.e(LOG_TAG, "UpdateMailStatus completed!!");
        
        if (bNeedRefreshMail && !bInvisible)
        {
            if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                mHandler.removeMessages(sMSG_START_QUERY_MAIL);
            mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
        } else if (bNeedUpdateContactToUI && !bInvisible) //protect
        {
            if (mHandler.hasMessages(sMSG_UPDATE_MAIL_CONTACT))
                mHandler.removeMessages(sMSG_UPDATE_MAIL_CONTACT);
            mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
        } else if (bNeedRefreshDateTime && !bInvisible) //protect 
        {
            if(mHandler.hasMessages(sMSG_TIME_CHANGED))
                mHandler.removeMessages(sMSG_TIME_CHANGED);
            mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
        }
        mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
    }
    
    private void updateMailContact() {
        if (mMailInfo == null) // application is destroyed
            return;

        int size = mMailInfo.size();
        int loop = mProcessContactIndex;
        if(loop >= size) {
            mProcessContactIndex = 0;
            loop = 0;
        }
        
        MailData data;
        try {
            // stays true when the loop stops because of pause, requery or a pending mail status change
            boolean bInterrupted = true;
            while (!bInvisible && !bNeedMailChange && !bReQueryAll) {
                if (bWidgetDestroy == true) {
                    bWidgetDestroy = false;
                    if (mMailInfo != null)
                        mMailInfo.clear();
                    mMailInfo = null;
                    if (mMailIDs != null)
                        mMailIDs.clear();
                    mMailIDs = null;
                    mProcessContactIndex = 0;
                    bInterrupted = false;
                    break;
                }

                if (mMailInfo.size() <= loop) {
                    bInterrupted = false;
                    break;
                }

                try {
                    data = mMailInfo.get(loop);
                } catch (Exception e) {
                    mProcessContactIndex = 0;
                    bInterrupted = false;
                    break;
                }
                
                // contact change 
                if (data == null || mContactAry == null || mContactAry.size() == 0) {
                    bInterrupted = false;
                    break;
                }
                    
                if(data.mContactId >= 0) {
                    int index = idExistinChangeContactList(data.mContactId);    
                    if(index >= 0) {
                        Contacts_ info = mContactAry.get(index);
                        data.mFrom = info.display_name_;
                    }
                } else {
                    data.mContactId = MailUtils.getContactFromEmail(mResContext, data.mFromEmail);
                    int index = idExistinChangeContactList(data.mContactId);    
                    if(index >= 0) {
                        Contacts_ info = mContactAry.get(index);
                        data.mFrom = info.display_name_;
                    } else {
                        MailUtils.ContactInfo info = MailUtils.getSpecifiedContactInfo(mResContext, data.mContactId);
                        if(info != null) {
                            data.mFrom = info.name;
                            if (mContactAry != null) {
                                Contacts_ info_ =  new Contacts_();
                                info_.pid_ = data.mContactId;
                                info_.display_name_ = info.name;
                                mContactAry.add(info_);
                            }
                        }
                    }
                }

                if (mMailInfo == null || mMailInfo.size() <= loop) {// application is destroyed
                    bInterrupted = false;
                    break;
                }
                mMailInfo.set(loop, data);
                loop++;
                mProcessContactIndex++;
                if (loop >= size) {
                    bInterrupted = false;
                    break;
                }
            }
            if (bInterrupted) {
                bNeedUpdateContactToUI = true;
                if (bNeedMailChange)
                    mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
            }
        } catch (Throwable e) {
            if (mMailInfo != null)
            {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                if (mProcessContactIndex == mMailInfo.size()) {
                    mProcessContactIndex = 0;
                    bNeedUpdateContactToUI = false;
                }
            }
            throw e;
        }
        if (mMailInfo != null)
        {
            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
            if (mProcessContactIndex == mMailInfo.size()) {
                mProcessContactIndex = 0;
                bNeedUpdateContactToUI = false;
            }
        }
    }
    
    private void updateTimeString() {
        if (mMailInfo != null) {
            Log.d(LOG_TAG, "BroadcastReceiver:  ACTION_TIME_CHANGED... is24Hour = " + is24Hour);
            int size = mMailInfo.size();
            int loop = mProcessDateIndex;
            if (loop >= size) {
                mProcessDateIndex = 0;
                loop = 0;
            }

            MailData data;
            try {
                // stays true when the loop stops because of pause or a pending mail status change
                boolean bInterrupted = true;
                while (!bInvisible && !bNeedMailChange) {
                    if (bWidgetDestroy == true) {
                        bWidgetDestroy = false;
                        if (mMailInfo != null)
                            mMailInfo.clear();
                        mMailInfo = null;
                        if (mMailIDs != null)
                            mMailIDs.clear();
                        mMailIDs = null;
                        mProcessDateIndex = 0;
                        bInterrupted = false;
                        break;
                    }

                    if (mMailInfo.size() <= loop) {
                        bInterrupted = false;
                        break;
                    }

                    data = mMailInfo.get(loop);
                    if (data == null) {
                        bInterrupted = false;
                        break;
                    }

                    data.mDateString = getDateString(data.mInternaldate);
                    if (mMailInfo == null || mMailInfo.size() <= loop) {// application is destroyed
                        bInterrupted = false;
                        break;
                    }
                    mMailInfo.set(loop, data);
                    loop++;
                    mProcessDateIndex++;
                    if (loop >= size) {
                        bInterrupted = false;
                        break;
                    }
                }
                if (bInterrupted) {
                    bNeedRefreshDateTime = true;
                    if (bNeedMailChange)
                        mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
                }
            } catch (Throwable e) {
                if (mMailInfo != null) {
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                    if (mProcessDateIndex == mMailInfo.size()) {
                        mProcessDateIndex = 0;
                    }
                    if (bNeedUpdateContactToUI) {
                        mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
                    }
                }
                throw e;
            }
            if (mMailInfo != null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_MAILDATA, 0, 0, null));
                if (mProcessDateIndex == mMailInfo.size()) {
                    mProcessDateIndex = 0;
                }
                if (bNeedUpdateContactToUI) {
                    mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
                }
            }
        }
    }
    
    private boolean isLastItemBoth(Cursor cursor) {
        if(cursor == null || cursor.getCount() == 0)
            return false;
        getColumnIndex(cursor);
        cursor.moveToLast();
        long id = cursor.getInt(_col_id);
        if(mMailIDs == null || mMailIDs.size() == 0) {
            return false;
        } else {
            return mMailIDs.get((mMailIDs.size()-1)) == id? true: false;
        }
    }

    private void queryUnreadMail() {
        if (!bInvisible) {
            int unread = MailUtils.getUnreadMail(mResContext, mAccountId);
            mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_ACTION_BAR, unread, 0));
        }
    }

    @Override
    public void handleMessage(Message msg){
        if(mStopEASCSync == null)
            mStopEASCSync = new StopEASCSync(mResContext);//acquire a new one
        switch (msg.what) {
        case 1:
            Log.d(LOG_TAG, "handleMessage: WHAT_ON_RESUME");
            bInvisible = false;
            mScrollState = 0;
            if(bInitialize == false) {
                    bInitialize = true;
                    if (mHandler.hasMessages(sMSG_START_CHECK_ACCOUNT))
                        mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
                    mHandler.sendEmptyMessage(sMSG_START_CHECK_ACCOUNT);
                    mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PROGRESS);
            } else if(mMailInfo != null && mMailInfo.size() > 0){
                mMailInfo.trimToSize();
                mMailIDs.trimToSize();
                if(mUiHandler.hasMessages(sUIMSG_UPDATE_MAILDATA))
                    mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA);
                mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_MAILDATA);
            }
            if(mUiHandler.hasMessages(sUIMSG_UPDATE_TASKBAR))
                mUiHandler.removeMessages(sUIMSG_UPDATE_TASKBAR);
            mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_TASKBAR);
            if(mUiHandler.hasMessages(sUIMSG_MAIL_ANIMATRION_START))
                mUiHandler.removeMessages(sUIMSG_MAIL_ANIMATRION_START);
            mUiHandler.sendEmptyMessageDelayed(sUIMSG_MAIL_ANIMATRION_START, ANIMATION_DELAYED);
            if(mbTimeChanged || bNeedRefreshDateTime){
                mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_MAILDATA);
                mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
            }
            if (mHandler.hasMessages(sMSG_RESUME_DELAYED))
                mHandler.removeMessages(sMSG_RESUME_DELAYED);
            mHandler.sendEmptyMessageDelayed(sMSG_RESUME_DELAYED, RESUME_DELAYED);
            
            mHandler.sendEmptyMessageDelayed(sMSG_CANCEL_NOTIFY, 3000);
            
            mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
            if (bSense20 && mAccountId == DEFAULT_NO_ACCOUNT)
            {
                if(mUiHandler.hasMessages(sUIMSG_WIDGET_SHOW_PANEL))
                    mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PANEL);
                mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
            }
           break;
        case 2:
            Log.d(LOG_TAG, "handleMessage: WHAT_ON_PAUSE");
            bInvisible = true;
            break;
        case sMSG_RESUME_DELAYED:
            Log.d(LOG_TAG, "handleMessage: sMSG_RESUME_DELAYED");
            if(bNeedRefreshAccount == true) {
                if (mHandler.hasMessages(sMSG_START_CHECK_ACCOUNT))
                    mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
                mHandler.sendEmptyMessage(sMSG_START_CHECK_ACCOUNT);
            } else if(bNeedRefreshMail == false && bNeedMailChange == true && bNeedSecondRoundQuery == false){
                if (mMailInfo != null && mMailInfo.size() == 0)
                {
                    startMissedMessageQuery();
                }
                else
                {
                    if(mUiHandler.hasMessages(sUIMSG_WIDGET_SHOW_PANEL))
                        mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PANEL);
                    mUiHandler.sendEmptyMessage(sUIMSG_WIDGET_SHOW_PANEL);
                }
            } else {
                if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                    mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
            }
            if (bNeedUpdateMailStatusToUI) {
                mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_MAILDATA);
                bNeedUpdateMailStatusToUI = false;
            }
            if (bNeedMailChange)
                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);                
            if (bNeedRefreshBody) {
                mUiHandler.sendEmptyMessage(sUIMSG_UPDATE_MAILDATA);// update UI
                if (mHandler.hasMessages(sMSG_UPDATE_MAIL_BODY))
                    mHandler.removeMessages(sMSG_UPDATE_MAIL_BODY);
                if (!bExtractMailBody)
                    mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_BODY);
            }
            if(bNeedUpdateContactStatus == true) {
                if (mHandler.hasMessages(sMSG_UPDATE_CONTACT_STATUS))
                    mHandler.removeMessages(sMSG_UPDATE_CONTACT_STATUS);
                mHandler.sendEmptyMessage(sMSG_UPDATE_CONTACT_STATUS);
            }
            if(bNeedUpdateContactToUI == true) {
                if(mHandler.hasMessages(sMSG_UPDATE_MAIL_CONTACT))
                    mHandler.removeMessages(sMSG_UPDATE_MAIL_CONTACT);
                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
            }
            if(bNeedRequeryUnreadMails == true) {
                if(mHandler.hasMessages(sMSG_QUERY_UNREAD_MAIL))//protect
                    mHandler.removeMessages(sMSG_QUERY_UNREAD_MAIL);
                mHandler.sendEmptyMessage(sMSG_QUERY_UNREAD_MAIL);
                bNeedRequeryUnreadMails = false;
            }
           break; 
        case sMSG_START_CHECK_ACCOUNT:
            Log.d(LOG_TAG, "handleMessage: sMSG_START_CHECK_ACCOUNT");
            checkAccount();
            break;
        case sMSG_START_QUERY_MAIL:
            if (bInvisible == true) {
                break;
            }
            Log.d(LOG_TAG, "handleMessage: sMSG_START_QUERY_MAIL");
            
            mMailUpdateIndex = 0;
            mHandler.removeMessages(sMSG_START_QUERY_MAIL);
            bNeedRefreshFlag = false;
            if (bNeedExtractMailCursor == false)
                mProcessIndex = 0;

            if(bNeedRefreshMail == true && bRefetchAllMails) {
                startMissedMessageQuery();
            } else {
                startMissedMessageQuery2();
            }
            break;
        case sMSG_ON_STOP_EASC_SYNC:
            Log.d(LOG_TAG, "handleUiMessage: sMSG_ON_STOP_EASC_SYNC");
            mStopEASCSync.forceStop();
            break;
        case sMSG_ON_RESUME_EASC_SYNC:
            Log.d(LOG_TAG, "handleUiMessage: sMSG_ON_RESUME_EASC_SYNC");
            mStopEASCSync.forceResume();
            break;
        case sMSG_GET_INITIAL_DATA:
            Log.d(LOG_TAG, "handleMessage: sMSG_GET_INITIAL_DATA");
            mHandler.removeMessages(sMSG_GET_INITIAL_DATA);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    renewCursor("limit " + MAILLIST_UPDATE_FIRST_QUERY, token_limit_10_query);
                }

            });
            thread.start();
            break;
        case sMSG_START_QUERY_FLAG:
            Log.d(LOG_TAG, "handleMessage: sMSG_START_QUERY_FLAG");
            bNeedRefreshFlag = false;
            if(mAccountProtocol == 4) {
            }
            break;
        case sMSG_EXTRACT_CURSOR:
            Log.d(LOG_TAG, "handleMessage: sMSG_EXTRACT_CURSOR, extract data");
            bInvisible = false;
            if(!bFromIntent) {
                mMailUpdateIndex = 0;
            } else if(bReQueryAll == false) {
                if (mMailInfo != null)
                    Log.d(LOG_TAG, "mMailInfo size:" + mMailInfo.size());
                if ((mMailInfo != null) && (mMailInfo.size() == ((Cursor) msg.obj).getCount()) && (mMailInfo.size() > 0))
                {
                    Cursor cursor = (Cursor) msg.obj;
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    bNeedRefreshMail = false;
                    if (mChangedMap != null && mChangedMap.size() > 0)
                        mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_STATUS);
                    if (mbTimeChanged)
                        mHandler.sendEmptyMessage(sMSG_TIME_CHANGED);
                    if(bSecondRunQuery) {
                        bSecondRunQuery = false;
                        bSecondRunQueryCompleted = true;
                    }
                    break;
                } else {
                    bNeedMailChange = false;
                }
            }

            if(bFirstRunQuery || bSecondRunQuery || mMailInfo == null)
                extractMailData((Cursor) msg.obj, true);
            
            if(bNeedSecondRoundQuery == true) {
                mHandler.sendEmptyMessage(sMSG_SECOND_ROUND_QUERY);
                bNeedSecondRoundQuery = false;
            } else if(bReQueryAll == true) {
                if(isLastItemBoth((Cursor) msg.obj)) {
                    extractMailData2((Cursor) msg.obj);
                    mProcessIndex = 0;
                } else {
                    if(mMailIDs != null)
                        mMailIDs.clear();
                    extractMailData((Cursor) msg.obj, true);
                }
                bReQueryAll = false;
            }
            mProcessBodyIndex = 0;
            mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_BODY);
            break;
        case sMSG_SECOND_ROUND_QUERY:
            Log.d(LOG_TAG, "handleUiMessage: sMSG_SECOND_ROUND_QUERY");
            thread = new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    renewCursor(null, token_full_query); 
                }
            });
            thread.start();
            break;
        case sMSG_TIME_CHANGED:
            Log.d(LOG_TAG, "handleUiMessage: sMSG_TIME_CHANGED");
            if (bInvisible == false) {
                mbTimeChanged = false;
                bNeedRefreshDateTime = false;
                thread = new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                        updateTimeString();
                    }

                });
                thread.start();
            }
            break;
        case sMSG_UPDATE_MAIL_BODY:
            Log.d(LOG_TAG, "handleUiMessage: sMSG_UPDATE_MAIL_BODY");
            if(bInvisible == false) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                        extractMailBody();
                    }
                        
                });
                thread.start();
            }
            break;
        case sMSG_QUERY_UNREAD_MAIL:
            Log.d(LOG_TAG, "handleMessage: sMSG_QUERY_UNREAD_MAIL");
                if (bInvisible == false) {
                    queryUnreadMail();
                } else
                    bNeedRequeryUnreadMails = true;
            break;
        case sMSG_UPDATE_MAIL_STATUS:
            Log.d(LOG_TAG, "handleMessage: sMSG_UPDATE_MAIL_STATUS");
            updateMailStatus();
            if(bNeedRefreshMail) {
                if (mHandler.hasMessages(sMSG_START_QUERY_MAIL))
                    mHandler.removeMessages(sMSG_START_QUERY_MAIL);
                mHandler.sendEmptyMessage(sMSG_START_QUERY_MAIL);
            }
            break;
        case sMSG_UPDATE_CONTACT_STATUS:
            Log.d(LOG_TAG, "handleMessage: sMSG_UPDATE_CONTACT_STATUS");
            if(bInvisible == false) {
                updateContactStatus();
                bNeedUpdateContactToUI = true;
                mHandler.sendEmptyMessage(sMSG_UPDATE_MAIL_CONTACT);
            } else {
                bNeedUpdateContactStatus = true;
            }
            break;
        case sMSG_UPDATE_MAIL_CONTACT:
            Log.d(LOG_TAG, "handleMessage: sMSG_UPDATE_MAIL_CONTACT");
            if(bInvisible == false) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                        updateMailContact();
                    }    
                });
                thread.start();
            } else {
                bNeedUpdateContactToUI = true;
            }
            break;
        case sMSG_LAUNCH_PROVIDER_SCREEN:
            launchProviderListScreen(); 
            break;
        case sMSG_CANCEL_NOTIFY:
            Log.d(LOG_TAG, "sMSG_CANCEL_NOTIFY>" + bInvisible);
            if (!bInvisible){
                Intent i = new Intent();
                i.setClassName("com.htc.android.mail", "com.htc.android.mail.mailservice.MailService");
                i.setAction("com.htc.android.mail.intent.action.ACTION_CANCEL_NOTIFIY");
                i.putExtra("AccountId", mAccountId);
                Log.d(LOG_TAG, "CancelNotifyRoutine>"+ mAccountId);
                mResContext.startService(i);
            }
            break;
        default:
            super.handleMessage(msg);
        }
    }

    private class QueryHandler extends AsyncQueryHandler{

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            if(c == null) {
                mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_HEADER_VIEW, 0, 0));
                return;
            }

            if(!bInvisible) {
                if (token == token_limit_10_query) { //first round query, query a limited data
                    bNeedExtractMailCursor = true;
                    Log.d(LOG_TAG, "First query " + MAILLIST_UPDATE_FIRST_QUERY
                            + " mails back, prepare to extract data and update ui");
                    bNeedSecondRoundQuery = true;
                    bFirstRunQuery = true;
                    mHandler.sendMessage(mHandler.obtainMessage(sMSG_EXTRACT_CURSOR, c));
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_HEADER_VIEW, c.getCount(), 0));
                }
                else if (token == token_full_query || token == token_full_requery) {
                    if(token == token_full_query) {
                        bNeedExtractMailCursor = true;
                        Log.d(LOG_TAG,"Second query all mails back, prepare to extract data");
                        bSecondRunQuery = true;
                        mHandler.sendMessage(mHandler.obtainMessage(sMSG_EXTRACT_CURSOR, c));
                    } else if(token == token_full_requery) {
                        bNeedExtractMailCursor = false;
                        Log.d(LOG_TAG,"Requery all mails back, prepare to extract data");
                        bReQueryAll = true;
                        bReQueryAllCompleted = false;
                        mHandler.sendMessage(mHandler.obtainMessage(sMSG_EXTRACT_CURSOR, c));
                    }
                    mUiHandler.sendMessage(mUiHandler.obtainMessage(sUIMSG_UPDATE_HEADER_VIEW, c.getCount(), 0));
                }
            } else {
                c.close();
            }
        }
    }
    
    private class AgendaListView extends HtcListView {
        private Cursor mListCursor = null;
        private HtcAdapterView.OnItemClickListener mOnItemClickListener = new HtcAdapterView.OnItemClickListener() {
            public void onItemClick(HtcAdapterView parent, View v, int position, long id) {
                Log.d(LOG_TAG, "onItemClickListener, position:" + position + ", id:" + id);
                if(id != -1 && mMailInfo != null && mMailInfo.size() > position) {
                    mCurrentPosition = position;
                    launchDetail(mMailInfo.get(position).mId, null, mAccountProtocol == 4);
                }
            }
        };

        public AgendaListView(Context context) {
            super(context, null);
            setFocusable(false);
            setOnItemClickListener(mOnItemClickListener);

            setChoiceMode(CHOICE_MODE_SINGLE);
            setVerticalScrollBarEnabled(true);
            setLongClickable(true);
            mMailAdapter = new MailAdapter2(mResContext, R.layout.mail_list_item2);
            mMailAdapter.enableAdapter(bInvisible);
            setAdapter(mMailAdapter);
        }

        public void setCursor(Cursor c) {
            if(mListCursor != null) {
                mListCursor.close();
                mListCursor = null;
            }
            mListCursor = c;
            if(mListCursor != null) {
                if(!bInvisible) {
                    mMailAdapter.enableAdapter(bInvisible);
                    setAdapter(mMailAdapter);
                }
            }
        }

        public void clearUp() {
            setCursor(null);
            setOnItemClickListener(null);
            mOnItemClickListener = null;
            mMailAdapter.clear();
            mMailAdapter = null;

            setAdapter(null);
            mCheckForLongPress = null;
        }

        public Cursor getCursor() {
            return mListCursor;
        }
        
        private AgendaListView.CheckForLongPress mCheckForLongPress;
        private Boolean mCatchLeakedLongPress;
        
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            if(mCheckForLongPress == null)
                mCheckForLongPress = new AgendaListView.CheckForLongPress();
            switch(ev.getAction())
            {
            case MotionEvent.ACTION_DOWN:
                bItemPressed = true;
                mCatchLeakedLongPress = true;
                int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                mCheckForLongPress.rememberWindowAttachCount();
                postDelayed(mCheckForLongPress, longPressTimeout + 50);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bItemPressed = false;
                mCatchLeakedLongPress = false;
                removeCallbacks(mCheckForLongPress);
                break;
            }
            return super.onTouchEvent(ev);
        }

        private class WindowRunnnable
        {
            private int mOriginalAttachCount;

            public WindowRunnnable() {
            }

            public void rememberWindowAttachCount() {
                mOriginalAttachCount = getWindowAttachCount();
            }

            public boolean sameWindow() {
                return hasWindowFocus() && getWindowAttachCount() == mOriginalAttachCount;
            }
        }

        private class CheckForLongPress extends WindowRunnnable implements Runnable
        {
            private CheckForLongPress()
            {
            }

            public void run()
            {
                boolean handled = false;
                if(sameWindow() && mCatchLeakedLongPress)
                    handled = performLongPress();
                if(handled)
                {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    setPressed(false);
                }
            }
        }

        private boolean performLongPress()
        {
            if(mOnLongClickListener != null)
                return mOnLongClickListener.onLongClick(this);
            else
                return false;
        }
        
        public void onScroll(HtcAbsListView  view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(mScrollState == 0){
            }
        }

        public void onScrollStateChanged(HtcAbsListView  view, int scrollState) {
            if(scrollState == 0
                    && mQueryHandler != null) {
                mScrollState = 0;
            } else {
                mScrollState = 2;
            }
        }
        
    }
    
    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {
        case sUIMSG_WIDGET_SHOW_PANEL:
            Log.d(LOG_TAG, "handleUiMessage: sUIMSG_WIDGET_SHOW_PANEL");
            if(bInvisible == false) {
                showPanel();
            }
            break;
        case sUIMSG_UPDATE_MAILDATA:
            Log.d(LOG_TAG, "handleUiMessage: sUIMSG_UPDATE_MAILDATA");
            mMailAdapter.enableAdapter(bInvisible);
            if (!bInvisible && !bItemPressed) {
                Log.d(LOG_TAG, "set data into mAgendaListView, position:" + msg.arg1);
                if(mMailInfo != null && mMailInfo.size() > 0) {
                    if(mMailInfo_temp == null)
                        mMailInfo_temp = new ArrayList<MailData>();
                    else
                        mMailInfo_temp.ensureCapacity(mMailInfo.size());
                    mMailInfo_temp = (ArrayList<MailData>) mMailInfo.clone();
                    mMailInfo_temp.trimToSize();
                    mMailAdapter.changeAdapter(mMailInfo_temp);
                    mMailInfo_temp.clear();
                } else {
                    mMailAdapter.changeAdapter(null);
                }
            } else {
                bNeedUpdateMailStatusToUI = true;
            }
            break;
        case sUIMSG_MAIL_ANIMATRION_START:
            Log.d(LOG_TAG, "handleUiMessage: sUIMSG_MAIL_ANIMATRION_START");
            if(mAnimationDrawable != null) {
                mAnimationDrawable.stop();
                mAnimationDrawable.start();
            }
            mUiHandler.removeMessages(sUIMSG_MAIL_ANIMATRION_START);
            break;
        case sUIMSG_MAIL_ANIMATRION_STOP:
            Log.d(LOG_TAG, "handleUiMessage: sUIMSG_MAIL_ANIMATRION_STOP");
            if(mAnimationDrawable != null) {
                mAnimationDrawable.stop();
            }
            mUiHandler.removeMessages(sUIMSG_MAIL_ANIMATRION_STOP);
            break;
        case sUIMSG_UPDATE_TASKBAR:
            if(bInvisible == false) {
                setTaskBar();
            }
            break;
        case sUIMSG_WIDGET_SHOW_PROGRESS:
            if(mHintView != null)
                mHintView.setVisibility(View.INVISIBLE);
            showLoadMessages();
            break;
        case sUIMSG_WIDGET_STOP_PROGRESS:
            if(mHintView != null)
                mHintView.setVisibility(View.INVISIBLE);
            stopLoadMessages();
            break;
        case sUIMSG_WIDGET_HIDE_PROGRESS:
            hideLoadMessage();
            break;
        case sUIMSG_UPDATE_TITLE:
            if(msg.arg1 == 0) {
                updateTitle(true);
            } else {
                updateTitle(false);
            }
            break;
        case sUIMSG_UPDATE_MAILDATA_TEMP:
            Log.d(LOG_TAG, "handleUiMessage: sUIMSG_UPDATE_MAILDATA_TEMP");
            mMailAdapter.enableAdapter(bInvisible);
            if (!bInvisible && !bItemPressed) {
                Log.d(LOG_TAG, "set data into mAgendaListView, position:" + msg.arg1);
                if(mMailInfo_temp != null && mMailInfo_temp.size() > 0)
                    mMailAdapter.changeAdapter(mMailInfo_temp);
            }
            break;
        case sUIMSG_UPDATE_ACTION_BAR:
            if (!bInvisible) {
                updateNotificationCount(msg.arg1);
            } else {
                bNeedRequeryUnreadMails = true;
            }
            break;
        case sUIMSG_UPDATE_HEADER_VIEW:
            showHeaderView(msg.arg1, msg.arg2);
            break;
        default:
            super.handleUiMessage(msg);
        }
    }
    
    @Override
    protected void onNotifyWidgetPause(int notifyCause) {
        bInvisible = true;
        if(bIsESAStop == true) {
            stopEascSync(false);
        }
        mHandler.removeMessages(sMSG_EXTRACT_CURSOR);
        mHandler.removeMessages(sMSG_SECOND_ROUND_QUERY);
        mHandler.removeMessages(sMSG_START_QUERY_MAIL);
        mHandler.removeMessages(sMSG_TIME_CHANGED);
        mHandler.removeMessages(sMSG_RESUME_DELAYED);
        mHandler.removeMessages(sMSG_START_CHECK_ACCOUNT);
        mHandler.removeMessages(sMSG_ON_STOP_EASC_SYNC);
        mHandler.removeMessages(sMSG_GET_INITIAL_DATA);
        mHandler.removeMessages(sMSG_UPDATE_MAIL_BODY);
        mHandler.removeMessages(sMSG_QUERY_UNREAD_MAIL);
        mHandler.removeMessages(sMSG_UPDATE_MAIL_STATUS);
        mHandler.removeMessages(sMSG_UPDATE_CONTACT_STATUS);
        mHandler.removeMessages(sMSG_UPDATE_MAIL_CONTACT);
        
        mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PANEL);
        mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA);
        mUiHandler.removeMessages(sUIMSG_MAIL_ANIMATRION_START);
        mUiHandler.removeMessages(sUIMSG_MAIL_ANIMATRION_STOP);
        mUiHandler.removeMessages(sUIMSG_UPDATE_TASKBAR);
        mUiHandler.removeMessages(sUIMSG_WIDGET_SHOW_PROGRESS);
        mUiHandler.removeMessages(sUIMSG_WIDGET_HIDE_PROGRESS);
        mUiHandler.removeMessages(sUIMSG_WIDGET_STOP_PROGRESS);
        mUiHandler.removeMessages(sUIMSG_UPDATE_TITLE);
        mUiHandler.removeMessages(sUIMSG_UPDATE_MAILDATA_TEMP);
        mUiHandler.removeMessages(sUIMSG_UPDATE_ACTION_BAR);
        super.onNotifyWidgetPause(notifyCause);
    }
    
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
        if (!bInvisible) {
            mLauncherView.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
            mLauncherView.findViewById(android.R.id.progress).setVisibility(View.GONE);
        }
    }

    private HtcAdapterView.OnItemLongClickListener mOnItemLongClickListener = new HtcAdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id) {
            return launcherLongClick();
        }
    };

    private class MailStatus {
        public long messageId_ = -1;
        public State marked_ = State.EN_NOCHANGE;
        public State unread_ = State.EN_NOCHANGE;
        public State deleted_ = State.EN_NOCHANGE;
        public State reloaded_ = State.EN_NOCHANGE;
    }
    
    private class Contacts_ {
        public Contacts_() {}
        long pid_ = -1;
        String display_name_ = null;
    }

}
