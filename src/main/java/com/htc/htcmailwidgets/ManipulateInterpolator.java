/*
 * An Interpolator moved by the user's drag instead of the clock. The page animations it drives
 * last an hour, so their progress is what getInterpolation returns: the distance dragged, in
 * pixels, over the distance that moves a page all the way. finish() carries the page on to its
 * end over a short time and then tells the listener, once, that the page has settled.
 */
package com.htc.htcmailwidgets;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.Interpolator;

public class ManipulateInterpolator implements Interpolator {
    /**
     * Drag distance, in dp, that moves a page all the way.
     */
    private static final float FULL_DISTANCE_DP = 200f;
    /**
     * Time, in ms, a released page takes to reach its end.
     */
    private static final long SETTLE_DURATION = 250;

    private final float mFullDistance = FULL_DISTANCE_DP
            * Resources.getSystem().getDisplayMetrics().density;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress set by the drag, 0 to 1.
     */
    private float mProgress = 0;
    /**
     * Uptime of finish(), or -1 while the page follows the drag.
     */
    private long mFinishTime = -1;
    private InterpolatorListener mListener;

    public interface InterpolatorListener {
        void onInterpolatorEnd();
    }

    private final Runnable mEnd = new Runnable() {
        public void run() {
            if (mListener != null) {
                mListener.onInterpolatorEnd();
            }
        }
    };

    public void setOnInterpolatorListener(InterpolatorListener listener) {
        mListener = listener;
    }

    // A drag starts at the beginning of the animations. Each direction has its own pair of
    // animations, so progress runs from 0 to 1 either way.
    public void reset(boolean forward) {
        mHandler.removeCallbacks(mEnd);
        mProgress = 0;
        mFinishTime = -1;
    }

    // distance: pixels dragged since the drag began
    public void setCurrentInterpolation(float distance) {
        if (mFinishTime < 0) {
            mProgress = Math.max(0f, Math.min(1f, distance / mFullDistance));
        }
    }

    // The page goes on to its end; the listener hears of it once it is there
    public void finish() {
        if (mFinishTime < 0) {
            mFinishTime = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEnd, SETTLE_DURATION);
        }
    }

    @Override
    public float getInterpolation(float input) {
        if (mFinishTime < 0) {
            return mProgress;
        }
        float t = Math.min(1f, (SystemClock.uptimeMillis() - mFinishTime) / (float) SETTLE_DURATION);
        return mProgress + (1f - mProgress) * t;
    }
}
