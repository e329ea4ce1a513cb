/*
 * Binds one MailData at a time into a MailAdapter2 row and reads back what each of the row's three
 * icon slots shows. It checks that the attachment, calendar and flag icons fill the slots from the
 * left.
 */
package com.htc.htcmailwidgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailAdapter2Test {
    /** The three icon slots of a row: A attachment, C calendar, F flag, - empty. */
    static String slots(View row) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[] {R.id.attach, R.id.calendar, R.id.flag}) {
            ImageView v = row.findViewById(id);
            // A hidden slot reads "-" and a bitmap is the attachment. A colour drawable counts as
            // the calendar only when its colour is exactly 0xFFFF9800, and as the flag otherwise.
            String s = v.getVisibility() != View.VISIBLE ? "-" : v.getDrawable() instanceof BitmapDrawable ? "A"
                    : ((ColorDrawable) v.getDrawable()).getColor() == 0xFFFF9800 ? "C" : "F";
            b.append(b.length() > 0 ? " " : "").append(s);
        }
        return b.toString();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final MailAdapter2 adapter = new MailAdapter2(context, R.layout.mail_list_item2);
    private View row;

    private String bind(int attachment, int calendar, int flag, int protocol) {
        MailData m = new MailData();
        m.mAttachment = attachment;
        m.mCalendar = calendar;
        m.mFlag = flag;
        m.mProtocol = protocol;
        adapter.enableAdapter(false);
        adapter.clear();
        adapter.add(m);
        // The previous row goes back in as the convert view, so each case rebinds the view the
        // case before filled, and any stale icon would show.
        row = adapter.getView(0, row, new FrameLayout(context));
        return slots(row);
    }

    @Test
    public void iconsTakeTheNextFreeSlotAndTheFlagNeedsExchange() {
        // Flag 2 shows only with protocol 4. For example, bind(0, 1, 2, 4) gives "C F -": the
        // calendar takes the first free slot and the flag the next one.
        assertEquals("A C F", bind(1, 1, 2, 4));
        assertEquals("A C -", bind(1, 1, 2, 0));
        assertEquals("A F -", bind(1, 0, 2, 4));
        assertEquals("A - -", bind(1, 0, 2, 0));
        assertEquals("F - -", bind(0, 0, 2, 4));
        assertEquals("- - -", bind(0, 0, 2, 0));
        assertEquals("C F -", bind(0, 1, 2, 4));
        assertEquals("C - -", bind(0, 1, 2, 0));
        assertEquals("C - -", bind(0, 1, 0, 4));
    }
}
