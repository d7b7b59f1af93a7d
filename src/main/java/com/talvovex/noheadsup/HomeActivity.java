package com.talvovex.noheadsup;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the switches that NotificationObserver reads, under the keys it reads, and
 * the entry that opens ExcludeAppsList.
 */
public class HomeActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
