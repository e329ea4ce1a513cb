/*
 * Pauses and resumes a sync service by sending pause or resume broadcasts that carry this
 * package's name as a tag extra. A flag lets each pause be followed by at most one resume. A
 * resume without an earlier pause, or a second pause, sends nothing.
 */
package com.htc.htcmailwidgets;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.android.pim.eas.IEASService;

public class StopEASCSync {
    private String LOG_TAG = "StopEASCSync";
    private static final boolean localLOGV = true;
    private Context mContext;
    /**
     * True between a sent pause and its resume; both methods test and flip it under this object's
     * lock.
     */
    private boolean mPause = false;
    private boolean mEASExist = false;
    private IEASService mEASSvc = null;
    private boolean mGSvcNeedsResume = false;
    public StopEASCSync(final Context ctx) {
        mContext = ctx;
    }

    public void forceStop() {
        Log.e(LOG_TAG, "StopEASCSync: forceStop: mPause = " + mPause + "");
        // The test and the set share one lock, so repeated or concurrent calls send only one pause
        // broadcast.
        synchronized (this) {
            if (mPause == false) {
                Intent intent = null;
                mPause = true;
                // Ask the EAS service to pause sync
                Log.e(LOG_TAG, "will pause Google Sync" );
                intent = new Intent("com.htc.eas.intent.pauseSync");
                intent.putExtra("com.htc.eas.extra.tag", "com.htc.htcmailwidgets");
          
                mContext.sendBroadcast(intent);
                Log.e(LOG_TAG, "did pause EAS Sync");
            }
        }
    }
    /**
     * Sends a resume only after a pause was sent, with the same tag extra the pause carried.
     */
    public void forceResume() {
        Log.e(LOG_TAG, "StopEASCSync: forceResume: mPause = " + mPause + "");
        synchronized (this) {
            if (mPause == true) {
                Intent intent = null;
                mPause = false;

                intent = new Intent("com.htc.eas.intent.resumeSync");
                intent.putExtra("com.htc.eas.extra.tag", "com.htc.htcmailwidgets");

                mContext.sendBroadcast(intent);
                Log.e(LOG_TAG, "did resume EAS sync.");
            }
        }
    }
}
