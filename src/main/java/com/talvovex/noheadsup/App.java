package com.talvovex.noheadsup;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by the ticker's touch on an insecure lock screen: it dismisses the keyguard, sends the
 * notification's intent given as extra "pendingIntent", and closes.
 */
public class App extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        PendingIntent pendingIntent = getIntent().getParcelableExtra("pendingIntent");
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
