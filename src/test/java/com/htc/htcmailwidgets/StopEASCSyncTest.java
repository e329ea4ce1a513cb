/*
 * Checks under Robolectric that StopEASCSync broadcasts pause and resume only when its state
 * changes, and tags each broadcast with the package name.
 */
package com.htc.htcmailwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StopEASCSyncTest {
    @Test
    public void onePauseThenAtMostOneResumeTaggedWithThePackage() {
        Application app = RuntimeEnvironment.getApplication();
        StopEASCSync sync = new StopEASCSync(app);
        // A resume before any pause is expected to send nothing, so the first recorded broadcast
        // is a pause.
        sync.forceResume();
        sync.forceStop();
        // Each repeated stop or resume must be dropped, which leaves three actions: pause, resume,
        // pause.
        sync.forceStop();
        sync.forceResume();
        sync.forceResume();
        sync.forceStop();
        StringBuilder sent = new StringBuilder();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Every action is followed by a space, hence the trailing space in the expected
            // string.
            sent.append(i.getAction()).append(' ');
            assertEquals("com.htc.htcmailwidgets", i.getStringExtra("com.htc.eas.extra.tag"));
        }
        assertEquals("com.htc.eas.intent.pauseSync com.htc.eas.intent.resumeSync com.htc.eas.intent.pauseSync ",
                sent.toString());
    }
}
