package com.htc.htcmailwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.htc.home.AbstractWidgetView;
import com.htc.home.HostActivity;
import com.htc.stubs.StandIns;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the home screen. It creates each widget the plug-in lists in its manifest's
 * home_widget_plugins, resumes it, lets it settle, prints what it shows and draws it to
 * target/<Widget>.png. The stand-in providers take their rows from -Dmail.data (none: empty).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    @Test
    public void start() throws Exception {
        StandIns.install(System.getProperty("mail.data"));
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        List<AbstractWidgetView> widgets = new ArrayList<>();
        int id = 1;
        for (String name : registeredWidgets(host)) {
            widgets.add(host.addWidget(Class.forName(name).asSubclass(AbstractWidgetView.class), id++, null));
        }
        settle();
        ViewGroup workspace = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < widgets.size(); i++) {
            String name = widgets.get(i).getClass().getSimpleName();
            View view = workspace.getChildAt(i);
            System.out.println("== " + name);
            print(view);
            draw(view, "target/" + name + ".png");
        }
    }

    /** The widget classes named by the plug-in's res/xml list, found from the manifest. */
    static List<String> registeredWidgets(HostActivity host) throws Exception {
        int xml = host.getPackageManager().getApplicationInfo(host.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getInt("home_widget_plugins");
        List<String> names = new ArrayList<>();
        XmlResourceParser parser = host.getResources().getXml(xml);
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("widget"))
                names.add(parser.getAttributeValue(null, "class"));
        }
        return names;
    }

    /**
     * Runs the main and the widgets' background loopers, and waits for the widgets' worker threads
     * (plain new Thread()s), a second of device time a round, until all is done.
     */
    public static void settle() {
        for (int round = 0; round < 8; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("Thread-"))
                    joinQuietly(t);
            }
            SystemClock.sleep(1000);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void joinQuietly(Thread t) {
        try {
            t.join(5000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints each shown text with its view's id name. */
    static void print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId())
                    : view.getParent().getClass().getSimpleName();
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }

    static void draw(View view, String file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
