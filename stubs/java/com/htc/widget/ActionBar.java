// Stand-in for the vendor widget library's widget action bar (com.htc.widget.ActionBar): a left and
// a right image button with panel click / long-click listeners, and a count indicator between them.
package com.htc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a bar of two equally weighted image buttons with an invisible count text between them;
 * their clicks go to whichever panel listeners are set at the time, and with no listener set a
 * click does nothing and a long click returns false.
 */
public class ActionBar extends LinearLayout {
    private ImageButton mLeft;
    private ImageButton mRight;
    private TextView mCount;
    private OnPanelClickListener mClickListener;
    private OnPanelLongClickListener mLongClickListener;

    public interface OnPanelClickListener {
        void onLeftClick();

        void onRightClick();
    }

    public interface OnPanelLongClickListener {
        boolean onLeftLongClick();

        boolean onRightLongClick();
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** (Re)builds the bar: two empty buttons and a hidden count. */
    public void init() {
        removeAllViews();
        setGravity(Gravity.CENTER_VERTICAL);
        mLeft = new ImageButton(getContext());
        mRight = new ImageButton(getContext());
        mCount = new TextView(getContext());
        mCount.setVisibility(INVISIBLE);
        mLeft.setOnClickListener(v -> { if (mClickListener != null) mClickListener.onLeftClick(); });
        mRight.setOnClickListener(v -> { if (mClickListener != null) mClickListener.onRightClick(); });
        mLeft.setOnLongClickListener(v -> mLongClickListener != null && mLongClickListener.onLeftLongClick());
        mRight.setOnLongClickListener(v -> mLongClickListener != null && mLongClickListener.onRightLongClick());
        addView(mLeft, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(mCount, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mRight, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public ImageButton getLeftButton() {
        return mLeft;
    }

    public ImageButton getRightButton() {
        return mRight;
    }

    /** index 0: left button, 1: right button */
    public void setIcon(Drawable icon, int index) {
        (index == 0 ? mLeft : mRight).setImageDrawable(icon);
    }

    public void setCountIndicator(int count) {
        mCount.setText(String.valueOf(count));
    }

    public void setCountIndicator(CharSequence text) {
        mCount.setText(text);
    }

    public void setCountIndicatorVisibility(int visibility) {
        mCount.setVisibility(visibility);
    }

    public void setOnClickListener(OnPanelClickListener l) {
        mClickListener = l;
    }

    public void setOnLongClickListener(OnPanelLongClickListener l) {
        mLongClickListener = l;
    }
}
