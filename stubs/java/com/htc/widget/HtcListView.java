// Stand-in for the vendor widget library's list view (com.htc.widget.HtcListView): a ListView with
// a top and bottom border (padding) and an optional rounded top drawn over the top edge.
package com.htc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class HtcListView extends HtcAbsListView {
    private Drawable mTopRound;

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopRound(Drawable d) {
        mTopRound = d;
        invalidate();
    }

    public void setTopBorderHeight(int height) {
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    public void setBottomBorderHeight(int height) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mTopRound != null) {
            mTopRound.setBounds(0, 0, getWidth(), mTopRound.getIntrinsicHeight());
            mTopRound.draw(canvas);
        }
    }
}
