/*
 * Drives NotificationObserver directly through onNotificationPosted with hand-built
 * StatusBarNotification objects and reads the result from the views its window manager holds.
 * Settings are written to the default SharedPreferences before or while the observer runs. Time
 * moves only when the main looper is idled, so each post is followed by an idle before a strip is
 * read. The keyguard, power and notification managers are set through Robolectric shadows to steer
 * the lock, screen and system-ticker paths.
 */
package com.talvovex.noheadsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationObserverTest {

    private static final String CHAT = "com.example.chat";

    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void turnOn(String... keys) {
        SharedPreferences.Editor editor = prefs.edit();
        // Each key is set to true and committed at once, so a running observer sees the change
        // before the next line of the test.
        for (String key : keys) editor.putBoolean(key, true);
        editor.commit();
    }

    /** Created and bound as the system does once notification access is granted. */
    private NotificationObserver startObserver() {
        // The tests rely on this create-then-bind order to set the observer up.
        return Robolectric.buildService(NotificationObserver.class).create().bind().get();
    }

    private static void post(NotificationObserver observer, String pkg, Notification n) {
        // Every post uses id 7, no tag, uid 0 and the current time as post time.
        observer.onNotificationPosted(new StatusBarNotification(pkg, pkg, 7, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    private static Notification notification(String ticker, int priority) {
        Notification n = new Notification();
        n.tickerText = ticker;
        n.priority = priority;
        return n;
    }

    private static Notification alerting(String ticker) {
        Notification n = notification(ticker, Notification.PRIORITY_HIGH);
        // alerting() sets both a sound and PRIORITY_HIGH. whatCountsAsAlerting shows that
        // PRIORITY_HIGH without a sound, from com.android.dialer, also waits for the placeholder.
        n.sound = Uri.parse("content://settings/system/notification_sound");
        return n;
    }

    /** The app's own PRIORITY_MAX placeholder, as it comes back from the system. */
    private void placeholderBack(NotificationObserver observer) {
        // Id 1 from the app's own package, with PRIORITY_MAX and no ticker. It is added to the
        // active list first so the observer can find it there and cancel it, which
        // placeholderIsCancelledAndStartsTheTickerWithTheKeptText checks.
        StatusBarNotification sbn = new StatusBarNotification(context.getPackageName(), context.getPackageName(), 1,
                null, 0, 0, notification(null, Notification.PRIORITY_MAX), Process.myUserHandle(), null, 0);
        shadowOf(observer).addActiveNotification(sbn);
        observer.onNotificationPosted(sbn);
    }

    private static List<View> strips(NotificationObserver observer) {
        // Every view the observer added through its own window manager; an empty list means no
        // strip is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(observer.mWindowManager)).getViews();
    }

    /** The text of the strip on screen, or null when none shows. */
    private static String stripText(NotificationObserver observer) {
        List<View> views = strips(observer);
        // Only the newest view is checked, and a strip that is attached but not VISIBLE counts as
        // none.
        if (views.isEmpty() || views.get(views.size() - 1).getVisibility() != View.VISIBLE) return null;
        return ((TextView) views.get(views.size() - 1).findViewById(R.id.text)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time, running everything that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touchStrip(NotificationObserver observer) {
        List<View> views = strips(observer);
        // A single ACTION_DOWN at (10, 10) on the newest strip's scroll view, with no ACTION_UP
        // after it.
        View scroll = views.get(views.size() - 1).findViewById(R.id.scroll);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void notificationThatDoesNotAlertShowsTheStripWithItsText() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        NotificationObserver observer = startObserver();

        post(observer, CHAT, notification("Anna: see you at six", Notification.PRIORITY_DEFAULT));
        idle(100);

        // A default-priority post doesn't alert, so the strip shows within 100 ms without waiting
        // for a placeholder.
        assertEquals("Anna: see you at six", stripText(observer));
        // the posting app isn't installed here, so its icon can't be had
        View icon = strips(observer).get(0).findViewById(R.id.icon);
        // The icon's background is built from n_tw instead.
        assertEquals(R.drawable.n_tw, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void extendedTextIsTitleAndBodyOrWhatsAppsLastInboxLine() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp", "prefTickerExtend");
        NotificationObserver observer = startObserver();
        Notification n = notification("Anna: see you", Notification.PRIORITY_DEFAULT);
        n.extras.putCharSequence(Notification.EXTRA_TITLE, "Anna");
        n.extras.putCharSequence(Notification.EXTRA_TEXT, "see you at six");

        post(observer, CHAT, n);
        idle(100);
        // With prefTickerExtend, the shown text is the title, a colon and a line break, then
        // EXTRA_TEXT, in place of the ticker text.
        assertEquals("Anna:\nsee you at six", stripText(observer));

        n.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[] {"older", "newest"});
        // For com.whatsapp, the last of EXTRA_TEXT_LINES takes EXTRA_TEXT's place. The result is
        // read from the static notifText, not from the screen.
        observer.getTextAlt(n, "com.whatsapp");
        assertEquals("Anna:\nnewest", NotificationObserver.notifText);
    }

    @Test
    public void stripHidesAfterItsTimeAndIsNotRestartedByTheSamePackage() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        NotificationObserver observer = startObserver();
        // The post time comes from the uptime clock, which the later idles measure against.
        long posted = SystemClock.uptimeMillis();
        post(observer, CHAT, notification("first", Notification.PRIORITY_DEFAULT));
        idle(100);

        // rows of (textMove + textSize) px that the text takes, (3 s + 1 s) each at the default
        int rows = 1;
        // For example, with textMove + textSize = 30 px, textUp = 10 px and a text child 100 px
        // high, the target is 80. rows goes 1 (30), 2 (60), 3 (90 is not under 80), so the strip
        // is expected to stay 12000 ms.
        while ((observer.textMove + observer.textSize) * rows
                < observer.scroll.getChildAt(0).getHeight() - 2 * observer.textUp) rows++;
        long shown = rows * 4000L;

        // the looper's clock runs animations to their end, so times are taken from the clock
        idle(posted + shown / 2 - SystemClock.uptimeMillis());
        // A second post from the same package, halfway through the first one's time.
        post(observer, CHAT, notification("second", Notification.PRIORITY_DEFAULT));
        idle(posted + shown - 500 - SystemClock.uptimeMillis());
        // 500 ms before the computed end the first text still shows in the only strip, so the
        // second post neither replaced it nor added a window.
        assertEquals("first", stripText(observer));
        assertEquals(1, strips(observer).size());

        // 1500 ms past the computed end the view has been removed, not only hidden.
        idle(posted + shown + 1500 - SystemClock.uptimeMillis());
        assertTrue(strips(observer).isEmpty());
    }

    @Test
    public void touchWithActionTwoHidesTheStrip() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        // prefOnTouch is stored as a string; "2" is the hide action.
        prefs.edit().putString("prefOnTouch", "2").commit();
        NotificationObserver observer = startObserver();
        post(observer, CHAT, notification("hello", Notification.PRIORITY_DEFAULT));
        idle(100);

        touchStrip(observer);
        // One second gives the hide time to finish and remove the view.
        idle(1000);

        assertTrue(strips(observer).isEmpty());
    }

    @Test
    public void touchWithActionThreeOpensTheNotification() {
        // prefTickerLock is on so the strip also shows in the locked half of the test.
        turnOn("prefRunning", "prefTicker", "prefTickerComp", "prefTickerLock");
        prefs.edit().putString("prefOnTouch", "3").commit();
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent("com.example.chat.OPEN"), 0);
        Notification n = notification("hello", Notification.PRIORITY_DEFAULT);
        n.contentIntent = open;

        // unlocked: the content intent itself is sent
        NotificationObserver observer = startObserver();
        post(observer, CHAT, n);
        idle(100);
        touchStrip(observer);
        // Unlocked, the touch sends the content intent, which shows up as the started activity's
        // action.
        assertEquals("com.example.chat.OPEN", shadowOf(context).getNextStartedActivity().getAction());
        idle(1000);
        // Within a second of the touch the strip is no longer visible.
        assertNull(stripText(observer));

        // insecure lock screen: App is started with the content intent
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        // The same notification, now from another package, while the keyguard reports restricted
        // input.
        post(observer, "com.example.mail", n);
        idle(100);
        touchStrip(observer);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(App.class.getName(), started.getComponent().getClassName());
        // App receives the notification's own PendingIntent object in its "pendingIntent" extra.
        assertSame(open, started.getParcelableExtra("pendingIntent"));
    }

    @Test
    public void placeholderIsCancelledAndStartsTheTickerWithTheKeptText() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        NotificationObserver observer = startObserver();

        post(observer, CHAT, alerting("Anna: call me"));
        idle(100);
        // An alerting post shows nothing on its own; its text is kept for later.
        assertNull(stripText(observer));

        placeholderBack(observer);
        idle(100);
        // When the placeholder comes back the observer cancels it, so no notification stays
        // active, and the strip shows the kept text.
        assertEquals(0, observer.getActiveNotifications().length);
        assertEquals("Anna: call me", stripText(observer));
    }

    /** Keeps what is posted as notification 10, which the system ticker cancels at once. */
    @Implements(NotificationManager.class)
    public static class ShadowTickerRecorder extends ShadowNotificationManager {
        /**
         * Static so the test can read it; the test that uses it clears it first so that records
         * from earlier runs don't count.
         */
        static final List<Notification> tickers = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(int id, Notification notification) {
            // Records only id 10 and still calls the normal notify, so the shadow keeps its usual
            // bookkeeping.
            if (id == 10) tickers.add(notification);
            super.notify(id, notification);
        }
    }

    @Test
    @Config(shadows = ShadowTickerRecorder.class)
    public void systemTickerWhenUnlockedWithoutTheStrip() {
        ShadowTickerRecorder.tickers.clear();
        // prefTickerComp stays off, so the system ticker is used instead of the strip.
        turnOn("prefRunning", "prefTicker");
        NotificationObserver observer = startObserver();

        post(observer, "com.whatsapp", alerting("Anna: call me"));
        placeholderBack(observer);

        // Across both posts exactly one notification is posted as id 10.
        assertEquals(1, ShadowTickerRecorder.tickers.size());
        Notification ticker = ShadowTickerRecorder.tickers.get(0);
        assertEquals("Anna: call me", ticker.tickerText.toString());
        // The small icon is n_wa for the com.whatsapp post, the ticker has PRIORITY_MIN, and id 10
        // is already cancelled when checked.
        assertEquals(R.drawable.n_wa, ticker.getSmallIcon().getResId());
        assertEquals(Notification.PRIORITY_MIN, ticker.priority);
        assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10));
        assertTrue(strips(observer).isEmpty());
    }

    @Test
    public void lockScreenTickerOnlyWithPrefTickerLockAndWhenTheScreenTurnsOn() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        // The keyguard reports restricted input, which this test treats as a locked screen.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        NotificationObserver observer = startObserver();

        post(observer, CHAT, notification("hello", Notification.PRIORITY_DEFAULT));
        // Without prefTickerLock, even a screen-on broadcast shows nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        assertTrue(strips(observer).isEmpty());

        turnOn("prefTickerLock");
        // With prefTickerLock on but the screen off, the post shows nothing yet.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        post(observer, "com.example.mail", notification("pending", Notification.PRIORITY_DEFAULT));
        idle(100);
        assertTrue(strips(observer).isEmpty());

        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(true);
        // Once the screen is on and SCREEN_ON is broadcast, the held text shows.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(100);
        assertEquals("pending", stripText(observer));
    }

    @Test
    public void nothingWithPrefRunningOffOrForAnExcludedPackage() {
        turnOn("prefTicker", "prefTickerComp");
        // Two packages in the "|"-separated excludeHeads list.
        prefs.edit().putString("excludeHeads", "com.example.mail|" + CHAT).commit();
        NotificationObserver observer = startObserver();

        post(observer, "com.example.news", notification("news", Notification.PRIORITY_DEFAULT));
        idle(100);
        // With prefRunning off, nothing shows even for a package that isn't excluded.
        assertTrue(strips(observer).isEmpty());

        turnOn("prefRunning");
        post(observer, CHAT, notification("chat", Notification.PRIORITY_DEFAULT));
        idle(100);
        // prefRunning is now on, but CHAT is excluded.
        assertTrue(strips(observer).isEmpty());

        post(observer, "com.example.news", notification("news", Notification.PRIORITY_DEFAULT));
        idle(100);
        // A package that isn't excluded gets the strip once prefRunning is on, without restarting
        // the observer.
        assertEquals("news", stripText(observer));
    }

    @Test
    public void whatCountsAsAlerting() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        NotificationObserver observer = startObserver();

        // alerting ones wait for the placeholder: no strip now
        post(observer, CHAT, alerting("with sound"));
        // No sound, but PRIORITY_HIGH from com.android.dialer is enough to wait for the
        // placeholder.
        post(observer, "com.android.dialer", notification("dialer", Notification.PRIORITY_HIGH));
        idle(100);
        assertTrue(strips(observer).isEmpty());

        // the in-call UI never alerts, so its notification starts the strip at once
        post(observer, "com.android.incallui", alerting("call"));
        idle(100);
        assertEquals("call", stripText(observer));
    }

    @Test
    public void runningNotificationAtStartAndWhenSwitched() {
        turnOn("prefShowNotific");
        NotificationObserver observer = startObserver();

        // With prefShowNotific on at creation, the observer runs in the foreground with an ongoing
        // PRIORITY_MIN notification whose id is the app name's string resource id.
        Notification running = shadowOf(observer).getLastForegroundNotification();
        assertEquals(R.string.app_name, shadowOf(observer).getLastForegroundNotificationId());
        assertEquals(Notification.PRIORITY_MIN, running.priority);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        prefs.edit().putBoolean("prefShowNotific", false).commit();
        // Clearing the switch stops the foreground state at once.
        assertTrue(shadowOf(observer).isForegroundStopped());

        // A second observer created with the switch off has no foreground notification until the
        // switch turns on while it runs.
        NotificationObserver later = startObserver();
        assertNull(shadowOf(later).getLastForegroundNotification());
        turnOn("prefShowNotific");
        assertNotNull(shadowOf(later).getLastForegroundNotification());
    }

    @Test
    public void liveSettings() {
        turnOn("prefRunning", "prefTicker", "prefTickerComp");
        NotificationObserver observer = startObserver();
        // While prefForce is off, the observer's pendingIntent holds an intent that names no
        // component.
        assertNull(shadowOf(observer.pendingIntent).getSavedIntent().getComponent());

        // An exclusion saved after start applies to the next post.
        prefs.edit().putString("excludeHeads", CHAT).commit();
        post(observer, CHAT, notification("hello", Notification.PRIORITY_DEFAULT));
        idle(100);
        assertTrue(strips(observer).isEmpty());

        turnOn("prefForce");
        // With prefForce on, pendingIntent's saved intent targets AppO; turning it off goes back
        // to an intent without a component.
        assertEquals(AppO.class.getName(), shadowOf(observer.pendingIntent).getSavedIntent().getComponent().getClassName());
        prefs.edit().putBoolean("prefForce", false).commit();
        assertNull(shadowOf(observer.pendingIntent).getSavedIntent().getComponent());
    }
}
