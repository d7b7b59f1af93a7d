/*
 * Runs App and AppO under Robolectric. It checks that App sends the PendingIntent passed in its
 * "pendingIntent" extra and then finishes, and that AppO finishes as soon as it is created.
 */
package com.talvovex.noheadsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void appSendsTheNotificationsIntentAndCloses() {
        // The PendingIntent wraps an activity intent, so sending it shows up as the application's
        // next started activity, carrying this action.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent("com.example.chat.OPEN"), 0);
        Intent start = new Intent(context, App.class).putExtra("pendingIntent", open);

        // create() alone runs onCreate, where App does all its work, so no later lifecycle step is
        // needed.
        App app = Robolectric.buildActivity(App.class, start).create().get();

        assertEquals("com.example.chat.OPEN", shadowOf(context).getNextStartedActivity().getAction());
        assertTrue(app.isFinishing());
    }

    @Test
    public void forceModeScreenClosesAtOnce() {
        AppO appO = Robolectric.buildActivity(AppO.class).create().get();

        assertTrue(appO.isFinishing());
    }
}
