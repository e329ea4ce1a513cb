/*
 * Holds one message as the widget list shows it; MailAdapter2 reads these fields straight, with
 * only null and empty checks.
 */
package com.htc.htcmailwidgets;

import android.graphics.Bitmap;
import android.net.Uri;

public class MailData {
    public int mId = -1;
    
    /**
     * The ID of the account this message belongs to.
     */
    public long mAccountId = -1L;
   
    /**
     * The sender's "friendly" name, if available.
     */
    public String mFrom = "";
    
    /**
     * Shown as the sender when mFrom is null or empty.
     */
    public String mFromEmail = "";

    /**
     * The date (millis) sent.
     */
    public long mDate = 0L;
    public CharSequence mDateString = "";
    
    /**
     * The account name.
     */
    public String mAccountName = "";
    
    /**
     * The message subject.
     */
    public String mSubject = "";

    public String mBody = "";
    public boolean bHasMailBody = false;

    public boolean mIsUnread = false;
    public int mFlag = 0;
    public int mAttachment = 0;
    public int mCalendar = 0;
    public int mContactId = -1;
    public Uri mPhotoUri = null;
    public Bitmap mPhoto;
    public int mProtocol;
    public long mInternaldate = -1L;
    public int mPosition = -1;
    public boolean mReady = false;

    /**
     * MailAdapter2 shows the low mark for 0, nothing for 1 and the high mark for 2.
     */
    public int mImportance = 0;
    /**
     * MailAdapter2 shows nothing for 0, reply for 1 and forward for 2.
     */
    public int mMailAct = 0;
} ;
