package com.talvovex.noheadsup;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * A local service that NotificationObserver binds in its own process; the binder hands back the
 * service itself.
 */
public class ScreenWake extends Service {

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        ScreenWake getService() {
            return ScreenWake.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
