/*
 * The page switcher of the mail widget: a frame holding two mail pages, the current one and the
 * next one. showNext and showPrevious make the next page current and start the pair of animations
 * given by setSingleInMultiOutAnimation: the first on the single page, the one that leaves through
 * or comes in from the top and is drawn above, the second on the page that rises from or sinks into
 * the stack below it.
 */
package com.htc.htcmailwidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class SingleInMultiOutAnimator extends FrameLayout {
    /**
     * Index of the page showing the current mail; the other one is the next page.
     */
    private int mCurrent = 0;
    /**
     * Index of the page drawn above the other.
     */
    private int mTop = 0;
    /**
     * {single page's animation, multi page's animation}
     */
    private Animation[] mAnimations;

    public SingleInMultiOutAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public View getCurrentView() {
        return getChildAt(mCurrent);
    }

    public View getNextView() {
        return getChildAt(1 - mCurrent);
    }

    public void setSingleInMultiOutAnimation(Animation[] animations) {
        mAnimations = animations;
    }

    // The current page leaves through the top, the next one rises from the stack
    public void showNext() {
        View single = getCurrentView();
        mCurrent = 1 - mCurrent;
        switchPages(single, getCurrentView());
    }

    // The next page comes in from the top, the current one sinks into the stack
    public void showPrevious() {
        View multi = getCurrentView();
        mCurrent = 1 - mCurrent;
        switchPages(getCurrentView(), multi);
    }

    private void switchPages(View single, View multi) {
        mTop = indexOfChild(single);
        getCurrentView().setVisibility(View.VISIBLE);
        if (mAnimations != null) {
            single.startAnimation(mAnimations[0]);
            multi.startAnimation(mAnimations[1]);
        }
        invalidate();
    }

    // Both pages back at rest, the current one on top
    public void clearAllChildAnimation() {
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).clearAnimation();
        }
        mTop = mCurrent;
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The top page is drawn last
        if (childCount != 2) {
            return i;
        }
        return i == 1 ? mTop : 1 - mTop;
    }
}
