package com.talvovex.noheadsup;

import android.app.Activity;
import android.os.Bundle;

/**
 * The placeholder's full-screen intent in force mode: a screen that closes itself at once.
 */
public class AppO extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
