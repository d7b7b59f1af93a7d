package com.talvovex.noheadsup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: under Robolectric, does what Android does when a user opens the app. Run it with
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        System.out.println("Started " + activity.getLocalClassName() + ": " + activity.getTitle());
        ListAdapter list = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItem(i));
        }

        // As the system does once the user grants notification access.
        ServiceController<NotificationObserver> observer =
                Robolectric.buildService(NotificationObserver.class).create().bind();
        System.out.println("Created " + observer.get().getClass().getSimpleName());
    }
}
