/*
 * Opens HomeActivity the way the launcher does and checks its preference list against what
 * NotificationObserver and ExcludeAppsList expect. That covers the switch keys in order, the
 * prefOnTouch choices, the intent of the exclusion entry, and a switch that a running observer
 * reacts to.
 */
package com.talvovex.noheadsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private HomeActivity openFromLauncher() {
        // Resolving the package's launch intent also checks that HomeActivity is the launcher
        // entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
    }

    /** Taps the row of the settings list that shows the given title. */
    @SuppressWarnings("deprecation")
    private static void tapRow(HomeActivity home, int title) {
        ListView list = home.getListView();
        // Walks every preference row in the adapter, comparing titles as strings. The first match
        // is clicked, and a missing title fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            if (home.getString(title).equals(String.valueOf(preference.getTitle()))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no row " + home.getString(title));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void opensFromTheLauncherAndShowsTheSwitchesThatTheObserverReads() {
        HomeActivity home = openFromLauncher();

        List<String> switches = new ArrayList<>();
        ListView list = home.getListView();
        // Only SwitchPreference rows count, in adapter order, so the assertion checks both the
        // keys and their order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof SwitchPreference) switches.add(((Preference) row).getKey());
        }
        assertEquals(Arrays.asList("prefRunning", "prefTicker", "prefTickerComp", "prefTickerLock",
                "prefTickerExtend", "prefShowNotific", "prefForce"), switches);

        ListPreference onTouch = (ListPreference) home.findPreference("prefOnTouch");
        // The three stored values are the strings "1" to "3", one per shown entry.
        // NotificationObserverTest uses "2" to hide the strip and "3" to open the notification.
        assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(onTouch.getEntryValues()));
        assertEquals(3, onTouch.getEntries().length);
    }

    @Test
    public void excludeEntryOpensExcludeAppsListForTheObserversKey() {
        HomeActivity home = openFromLauncher();

        tapRow(home, R.string.app_exclude);

        Intent started = shadowOf(home).getNextStartedActivity();
        // The entry names ExcludeAppsList and passes the preference key "excludeHeads" in
        // EXTRA_TITLE, the same extra ExcludeAppsListTest opens the screen with.
        assertEquals(ExcludeAppsList.class.getName(), started.getComponent().getClassName());
        assertEquals("excludeHeads", started.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void switchTurnedOnHereIsWhatTheObserverReads() {
        // The observer is bound before HomeActivity opens and starts with no foreground
        // notification. So the one asserted after the tap comes from its reaction to the changed
        // setting.
        NotificationObserver observer = Robolectric.buildService(NotificationObserver.class).create().bind().get();
        assertNull(shadowOf(observer).getLastForegroundNotification());
        HomeActivity home = openFromLauncher();

        tapRow(home, R.string.pref_notif);

        // The foreground id is the string resource id of the app name, as NotificationObserverTest
        // also expects.
        assertEquals(R.string.app_name, shadowOf(observer).getLastForegroundNotificationId());
        assertNotNull(shadowOf(observer).getLastForegroundNotification());
    }
}
