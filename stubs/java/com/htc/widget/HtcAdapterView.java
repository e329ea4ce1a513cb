// Stand-in for the vendor widget library's adapter view (com.htc.widget.HtcAdapterView), here over
// Android's ListView: its item listeners are Android's own, so they get the list's real clicks.
package com.htc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class HtcAdapterView<T extends Adapter> extends ListView {

    public HtcAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }

    public interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        boolean onItemLongClick(HtcAdapterView<?> parent, View view, int position, long id);

        @Override
        default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClick((HtcAdapterView<?>) parent, view, position, id);
        }
    }
}
