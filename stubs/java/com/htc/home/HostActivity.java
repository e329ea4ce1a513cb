// Stand-in for the vendor home screen's activity, the host of the widgets: it creates them, resumes
// and pauses them, passes results on to them, and sets the device settings they read.
package com.htc.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import com.htc.widget.HtcAlertDialog;

public class HostActivity extends Activity implements View.OnLongClickListener {
    private final SparseArray<AbstractWidgetView> mWidgets = new SparseArray<>();
    private LinearLayout mWorkspace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.System.putString(getContentResolver(), "date_format_short", "MM/dd/yyyy");
        String sense = System.getProperty("sense.version");
        if (sense != null) SystemProperties.set("ro.build.sense.version", sense);
        mWorkspace = new LinearLayout(this);
        mWorkspace.setOrientation(LinearLayout.VERTICAL);
        setContentView(mWorkspace);
    }

    /** Creates a widget, inflates and attaches its layout (a cell is 80dp), and resumes it. */
    public <T extends AbstractWidgetView> T addWidget(Class<T> type, int widgetId, Intent intent)
            throws ReflectiveOperationException {
        T w = type.getDeclaredConstructor().newInstance();
        w.mHostActivity = this;
        w.mResContext = this;
        w.mApplication = getApplication();
        View view = LayoutInflater.from(w.mResContext).inflate(w.getLayoutResource(), mWorkspace, false);
        w.onLayoutInflated(view, widgetId, intent);
        int cell = Math.round(80 * getResources().getDisplayMetrics().density);
        view.setTag(widgetId);
        mWorkspace.addView(view, new LinearLayout.LayoutParams(w.getSpanX() * cell, w.getSpanY() * cell));
        mWidgets.put(widgetId, w);
        w.mHandler.sendEmptyMessage(1);
        return w;
    }

    /** Takes a widget off the home screen. */
    public void removeWidget(int widgetId) {
        AbstractWidgetView w = mWidgets.get(widgetId);
        if (w == null) return;
        mWidgets.remove(widgetId);
        w.onNotifyWidgetPause(0);
        w.onLayoutRemoved();
        mWorkspace.removeView(mWorkspace.findViewWithTag(widgetId));
    }

    public void enableScroll(boolean enable) {
        mWorkspace.requestDisallowInterceptTouchEvent(!enable);
    }

    public HtcAlertDialog.Builder newHtcAlertDialogBuilder() {
        return new HtcAlertDialog.Builder(this);
    }

    @Override
    public boolean onLongClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); // no widget dragging here
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AbstractWidgetView w = mWidgets.get(requestCode);
        if (w != null) w.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < mWidgets.size(); i++) mWidgets.valueAt(i).mHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onPause() {
        for (int i = 0; i < mWidgets.size(); i++) {
            mWidgets.valueAt(i).onNotifyWidgetPause(0);
            mWidgets.valueAt(i).mHandler.sendEmptyMessage(2);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (int i = 0; i < mWidgets.size(); i++) mWidgets.valueAt(i).onActivityDestroy();
        super.onDestroy();
    }
}
