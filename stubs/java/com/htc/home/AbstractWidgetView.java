// Stand-in for the vendor home screen's widget base class (com.htc.home.AbstractWidgetView):
// only the home screen's part that the mail widgets use. HostActivity creates and drives it.
package com.htc.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractWidgetView {
    protected HostActivity mHostActivity;
    protected Context mResContext;        // the plug-in's resources (same package here)
    protected Application mApplication;
    protected int mWidgetId;
    protected Host mHost;
    private final HandlerThread mThread = new HandlerThread("widget");
    protected final Handler mHandler;     // background thread: what 1 = resumed, 2 = paused
    protected final Handler mUiHandler;   // main thread
    private int mInflations;

    public AbstractWidgetView() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper(), m -> { handleMessage(m); return true; });
        mUiHandler = new Handler(Looper.getMainLooper(), m -> { handleUiMessage(m); return true; });
    }

    public abstract int getLayoutResource();

    public abstract int getSpanX();

    public abstract int getSpanY();

    public void onLayoutInflated(View view, int widgetId, Intent intent) {
        mWidgetId = widgetId;
        mHost = new Host(widgetId);
        mInflations++;
    }

    protected boolean isFirstInflated() {
        return mInflations == 1;
    }

    public void handleMessage(Message msg) { }

    public void handleUiMessage(Message msg) { }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) { }

    protected void onNotifyWidgetPause(int notifyCause) { }

    public void onLayoutRemoved() {
        mThread.quitSafely();
    }

    public void onActivityDestroy() {
        mThread.quitSafely();
    }

    /** The home screen's store of each widget's Properties, kept by widget id for the process's life. */
    public static class Host {
        private static final Map<Integer, Properties> sStore = new HashMap<>();
        private final int mId;

        Host(int id) {
            mId = id;
        }

        public void store(Properties props) {
            Properties copy = new Properties();
            copy.putAll(props);
            synchronized (sStore) {
                sStore.put(mId, copy);
            }
        }

        public Properties load() {
            synchronized (sStore) {
                Properties p = sStore.get(mId);
                if (p == null) return null;
                Properties copy = new Properties();
                copy.putAll(p);
                return copy;
            }
        }
    }
}
