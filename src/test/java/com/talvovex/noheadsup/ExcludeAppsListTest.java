/*
 * Tests ExcludeAppsList against a package manager that setUp fills with two packages without a
 * launcher activity and two with one. Exclusions are stored as a "|"-separated list of package
 * names under "excludeHeads" in the default SharedPreferences, and a row left unchecked on screen
 * is a package in that list. Each test opens the screen as the settings entry does, drives its
 * rows through the ListView, and then reads the saved string or the observer's windows.
 */
package com.talvovex.noheadsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExcludeAppsListTest {

    private static final String SYSTEMUI = "com.android.systemui";
    private static final String PHONE = "com.android.phone";
    private static final String CALENDAR = "com.example.calendar";
    private static final String CHAT = "com.example.chat";

    private final Application context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        install(packages, SYSTEMUI, "System UI");
        install(packages, PHONE, "Phone");
        installLauncherApp(packages, CHAT, "Zebra chat");
        installLauncherApp(packages, CALENDAR, "Calendar");
    }

    /**
     * Registers a package with a non-localized label and a gray icon but no activities, so it does
     * not resolve for a launcher query.
     */
    private static void install(ShadowPackageManager packages, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        packages.setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
    }

    /**
     * Adds an activity named pkg + ".Main" with a MAIN/LAUNCHER intent filter, so the package also
     * resolves as a launcher app.
     */
    private static void installLauncherApp(ShadowPackageManager packages, String pkg, String label) {
        install(packages, pkg, label);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = packages.addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Opened as the settings screen's entry opens it. */
    private ActivityController<ExcludeAppsList> open() {
        // EXTRA_TITLE carries the preference key whose list the screen edits. setup() takes the
        // activity through create, start and resume, and the idle then runs anything posted to the
        // main looper before the rows are read.
        Intent intent = new Intent(context, ExcludeAppsList.class).putExtra(Intent.EXTRA_TITLE, "excludeHeads");
        ActivityController<ExcludeAppsList> controller = Robolectric.buildActivity(ExcludeAppsList.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static List<String> rows(ExcludeAppsList screen) {
        List<String> rows = new ArrayList<>();
        // Adapter items are package names, so this yields packages in row order.
        for (int i = 0; i < screen.getListView().getCount(); i++) rows.add((String) screen.getListView().getItemAtPosition(i));
        return rows;
    }

    private static List<String> checkedRows(ExcludeAppsList screen) {
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            if (screen.getListView().isItemChecked(i)) checked.add((String) screen.getListView().getItemAtPosition(i));
        }
        return checked;
    }

    private static void tap(ExcludeAppsList screen, String pkg) {
        ListView list = screen.getListView();
        // getChildAt counts only the rows that are laid out, so the adapter position is shifted by
        // the first visible position. The idle then runs any work the click posted.
        list.getChildAt(rows(screen).indexOf(pkg) - list.getFirstVisiblePosition()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressAction(ExcludeAppsList screen) {
        // Performs the options-panel menu item whose id is 0, the same path a tap on that action
        // takes.
        screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
    }

    @Test
    public void rowsComeInOrderWithTheStoredListUnchecked() {
        // CHAT and PHONE are stored, so those two rows must come up unchecked and every other row
        // checked.
        prefs.edit().putString("excludeHeads", CHAT + "|" + PHONE).commit();

        ExcludeAppsList screen = open().get();

        // The expected order includes this app's own package as well as packages that have no
        // launcher activity.
        assertEquals(Arrays.asList(SYSTEMUI, PHONE, CALENDAR, context.getPackageName(), CHAT), rows(screen));
        assertEquals(Arrays.asList(SYSTEMUI, CALENDAR, context.getPackageName()), checkedRows(screen));
        // The list starts at the top, so the first two children are the first two rows.
        assertEquals("Android", ((TextView) screen.getListView().getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Phone", ((TextView) screen.getListView().getChildAt(1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leavingSavesTheUncheckedPackagesOnlyWhenSomethingChanged() {
        // Each tap flips a row. CALENDAR is tapped twice and ends checked again, which leaves
        // SYSTEMUI and CHAT as the only unchecked rows, saved in row order on pause.
        ActivityController<ExcludeAppsList> controller = open();
        tap(controller.get(), SYSTEMUI);
        tap(controller.get(), CHAT);
        tap(controller.get(), CALENDAR);
        tap(controller.get(), CALENDAR);
        controller.pause();
        assertEquals(SYSTEMUI + "|" + CHAT, prefs.getString("excludeHeads", null));

        // Reopening reads the saved pair. Tapping both checks them again, and pausing stores the
        // empty string rather than removing the key.
        controller = open();
        tap(controller.get(), SYSTEMUI);
        tap(controller.get(), CHAT);
        controller.pause();
        assertEquals("", prefs.getString("excludeHeads", null));

        // a stored package that is no row: every row comes up checked, and leaving keeps the list
        prefs.edit().putString("excludeHeads", "com.example.gone").commit();
        open().pause();
        assertEquals("com.example.gone", prefs.getString("excludeHeads", null));
    }

    @Test
    public void actionChecksAllWhenNoneIsCheckedElseUnchecksAll() {
        // One row is unchecked and the rest are checked, so the first press must uncheck all.
        // After that the presses alternate between all checked and none.
        prefs.edit().putString("excludeHeads", CHAT).commit();
        ExcludeAppsList screen = open().get();

        pressAction(screen);
        assertTrue(checkedRows(screen).isEmpty());
        pressAction(screen);
        assertEquals(rows(screen), checkedRows(screen));
        pressAction(screen);
        assertTrue(checkedRows(screen).isEmpty());
        pressAction(screen);
        assertEquals(rows(screen), checkedRows(screen));
    }

    @Test
    public void longPressShowsThePackageAndTheUpArrowCloses() {
        ExcludeAppsList screen = open().get();

        // A long click on the CALENDAR row toasts its package name, not its label.
        screen.getListView().getChildAt(rows(screen).indexOf(CALENDAR)).performLongClick();
        assertEquals(CALENDAR, ShadowToast.getTextOfLatestToast());

        // android.R.id.home is the id the action bar's up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void packageUncheckedHereIsLeftAloneByTheObserver() {
        // The switches are set as in NotificationObserverTest, where a CHAT post with them on
        // shows a strip. So the empty window list at the end comes from the exclusion.
        prefs.edit().putBoolean("prefRunning", true).putBoolean("prefTicker", true)
                .putBoolean("prefTickerComp", true).commit();
        // The observer exists before the exclusion is saved, so it must pick up a change made
        // while it runs.
        NotificationObserver observer = Robolectric.buildService(NotificationObserver.class).create().bind().get();

        ActivityController<ExcludeAppsList> controller = open();
        tap(controller.get(), CHAT);
        // Pausing saves the list; stop and destroy close the screen before the post.
        controller.pause().stop().destroy();

        Notification n = new Notification();
        n.tickerText = "hello";
        // A notification with ticker text and default priority, posted from CHAT.
        observer.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // mWindowManager is the observer's own window manager; no view added there means no strip.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(observer.mWindowManager)).getViews().isEmpty());
    }
}
