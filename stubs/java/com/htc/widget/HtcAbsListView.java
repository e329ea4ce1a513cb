// Stand-in for the vendor widget library's scrolling list base (com.htc.widget.HtcAbsListView):
// the scroll listener is a public field, and the list's real scroll events go to it.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public abstract class HtcAbsListView extends HtcAdapterView<ListAdapter> {
    public OnScrollListener mOnScrollListener;

    public HtcAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(HtcAbsListView.this, scrollState);
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (mOnScrollListener != null) mOnScrollListener.onScroll(HtcAbsListView.this, first, visible, total);
            }
        });
    }

    public interface OnScrollListener {
        void onScrollStateChanged(HtcAbsListView view, int scrollState);

        void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }
}
