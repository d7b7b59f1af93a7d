/*
 * Listens to notifications posted on the device and, for ones that would alert loudly at high
 * priority, either posts a blank max-priority notification with a full-screen intent (below
 * Android M) or draws its own one-line scrolling ticker in a system overlay across the top of the
 * screen. Data flows from onNotificationPosted through getTextAlt, which stores text, package,
 * icon and content intent in shared fields, to startTicker, showTicker and playTicker, which
 * schedules scroll steps and the final hide on one Handler. When the blank notification comes back
 * through the listener it is cancelled and the stored fields feed the ticker. The fields isShowing
 * and notifPkg tie these steps together, and preference changes reach the service through
 * onSharedPreferenceChanged.
 */
package com.talvovex.noheadsup;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the notification listener and as the listener of the default SharedPreferences;
 * that registration is made in onCreate and undone in onDestroy, so fields driven by preferences
 * stay current for the service's whole life.
 */
@SuppressLint("NewApi")
public class NotificationObserver extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads; compared with M to decide whether the blank full-screen
     * notification is posted.
     */
    private static final int SDK_NUMBER 	= Build.VERSION.SDK_INT;

    /**
     * Taken from HomeActivity's package name, with AUTOSTART adding a ".pro" suffix; both are
     * passed as package names to checkSignatures in isAnim.
     */
    public static final String ANIMATION         = HomeActivity.class.getPackage().getName();
    public static final String AUTOSTART 	= ANIMATION + ".pro";

    /**
     * Static, so shared by every instance; getTextAlt clears all three on each call, but only
     * notifText is filled again afterwards and read by the ticker.
     */
    static String title = "";
    static String text = "";
    static String notifText = "";

    /**
     * Posted runnables run in order of their delays on this handler's looper: adding the overlay,
     * each scroll step and the hide.
     */
    final Handler handler = new Handler();

    /**
     * Times in milliseconds: animSpeed is the slide-in length (the slide-out uses animSpeed-200),
     * animText the length of one scroll step, and interval the pause before each step, which
     * playTicker overwrites from the seekTickerTime preference.
     */
    int animSpeed;
    int animText;
    int interval;

    /**
     * Id cancelled in onDestroy; the foreground notification itself is posted under NOTIFICATION,
     * a string resource id reused as a notification id.
     */
    final int NOTIFICATION_PRO = 5;
    private int NOTIFICATION = R.string.app_name;

    SharedPreferences myPreference;
    SharedPreferences.Editor editor;
    /**
     * Full-screen intent put on the blank notification; rebuilt in onCreate and whenever prefForce
     * changes, pointing at AppO when that preference is on and at an empty Intent otherwise.
     */
    PendingIntent pendingIntent;

    WindowManager.LayoutParams mParamsSide;
    WindowManager mWindowManager;
    Vibrator vibe;
    AudioManager am;
    NotificationManager mNotificationManager;
    KeyguardManager km;

    /**
     * isTouched lets the ticker act on only its first touch; isShowing is set when a ticker starts
     * and cleared only when its slide-out ends, which blocks a second overlay in between.
     */
    boolean isTouched = false;
    boolean isShowing = false;
    /**
     * Package, icon id and content intent of the notification whose text is in notifText; notifPkg
     * is reset to an empty string when a ticker hides, and ScreenReceiver treats a non-empty value
     * as a ticker still waiting to be shown.
     */
    String	notifPkg = "";
    int		notifIcon = -1;
    View sideView = null;
    PendingIntent notifIntent = null;

    PowerManager powerManager;
    Runnable mAnimHide, mAnimScroll;
    ScrollView scroll;
    ImageView icon;
    TextView textView;

    /**
     * Pixel sizes computed once in onCreate from dp values and the display density; a text row is
     * textSize+textMove pixels tall, which is the unit playTicker scrolls by.
     */
    int statusBarHeight;
    int iconSize;
    int textSize;
    int textPad;
    int textMove;
    float spacing;
    float textUp;

    BroadcastReceiver mReceiver;
    /**
     * Package names whose notifications are ignored; rebuilt by setException from the excludeHeads
     * preference.
     */
    List<String> appsExclude;

    private ScreenWake mBoundService;
    /**
     * True between bindService and unbindService, so doUnbindService acts at most once per bind.
     */
    boolean mIsBound;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((ScreenWake.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBoundService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE creates ScreenWake if it is not running; mIsBound is set at once, before
     * onServiceConnected delivers mBoundService, which stays null until then.
     */
    void doBindService() {
        Log.i("Heads", "doBindService");
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        bindService(new Intent(this, 
                ScreenWake.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Does nothing unless a bind is recorded; after unbinding it also calls stopService, so a
     * ScreenWake that was started separately is stopped too.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
            stopService(new Intent(this, ScreenWake.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // make sure we stay running
        return Service.START_STICKY;
    }

    /**
     * Preferences are loaded first because setException reads excludeHeads from them. Example at
     * density 2.0: statusBarHeight = ceil(25*2) = 50 px, iconSize = 34, textSize = 28, textPad =
     * 12 and textMove = 13, so one scroll row is 41 px.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        myPreference = PreferenceManager.getDefaultSharedPreferences(this);
        editor = myPreference.edit();
        myPreference.registerOnSharedPreferenceChangeListener(this);

        setException();
        km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        statusBarHeight = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);

        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17, getResources().getDisplayMetrics());

        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        textPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        textMove = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, getResources().getDisplayMetrics());
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        textUp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics());

        animSpeed = 550;
        interval = 2600;
        animText = 1000;

        isShowing = false;

        // Chooses the full-screen target from prefForce; onSharedPreferenceChanged repeats this
        // same choice when the preference changes.
        if(!myPreference.getBoolean("prefForce", false))
        {
            Intent in = new Intent();
            pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
        }else
        {
            Intent in = new Intent();
            in.setClass(this, AppO.class);
            pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
        }

        // The service goes to the foreground only when prefShowNotific is on; otherwise no ongoing
        // notification is posted.
        if (myPreference.getBoolean("prefShowNotific", false)) {
            showNotification();
        }

        // The filter holds ACTION_SCREEN_ON alone, so ScreenReceiver is called only for screen-on
        // broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);

    }



    public Boolean isAnim()
    {
        PackageManager manager = getPackageManager();
        if (manager.checkSignatures(ANIMATION, AUTOSTART) == PackageManager.SIGNATURE_MATCH) {
            return true;
        }
        else {
            return true;
        }
    }


    /**
     * Undoes onCreate's registrations and removes the overlay if one was ever inflated; removeView
     * throws when the view is no longer attached, for example after a slide-out already removed
     * it, so the exception is caught and printed.
     */
    @Override
    public void onDestroy ()
    {

        super.onDestroy();
        myPreference.unregisterOnSharedPreferenceChangeListener(this);

        mNotificationManager.cancel(NOTIFICATION_PRO);

        unregisterReceiver(mReceiver);
        if(mWindowManager != null)
        {
            try {
                if(sideView != null) mWindowManager.removeView(sideView);

            }catch(Exception e) { e.printStackTrace(); }
        }
        stopForeground(true);

    }

    /**
     * Checks in this order: the blank notification this service posts itself, one fixed package,
     * the prefRunning switch, the exclusion list, then the alert test. The first branch takes
     * notifications that vibrate or sound (or come from the dialer) at PRIORITY_HIGH or above; the
     * second, only with prefTicker and prefTickerComp on, takes other ones at PRIORITY_DEFAULT or
     * above and starts the ticker at once.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbnotif) {

        Notification tempNotif = sbnotif.getNotification();
        String pkg = sbnotif.getPackageName();

        //dirty hack for detecting dummy notification
        if(pkg.equals("com.talvovex.noheadsup") && tempNotif.priority == Notification.PRIORITY_MAX)
        {
            // The blank notification's arrival is what starts the ticker in this branch, using the
            // fields stored when the real notification came in; cancelling by key removes the
            // blank one.
            cancelNotification(sbnotif.getKey());

            if(myPreference.getBoolean("prefTicker", false)) startTicker(notifIcon, notifPkg, notifText);

            return;
        }

        if(pkg.equals("com.talvovex.floatify")) return;
        // With prefRunning off every other notification is dropped here, before the exclusion list
        // is checked.
        if(!myPreference.getBoolean("prefRunning", false)) return;

        if(appsExclude.contains(pkg)) return;

        // Example: a message at PRIORITY_HIGH with a sound set passes; the same message at
        // PRIORITY_DEFAULT, or one at high priority with neither sound nor vibrate, falls through
        // to the else-if. The in-call UI package never passes this test.
        if(((tempNotif.vibrate != null || tempNotif.sound != null || pkg.equals("com.android.dialer")) && tempNotif.priority >= Notification.PRIORITY_HIGH) && !pkg.equals("com.android.incallui"))
        {

            if(myPreference.getBoolean("prefTicker", false))
            {

                // A second notification from the package already on screen does not replace the
                // text; it only fills in a content intent if the first had none, and below M still
                // posts the blank notification again before returning.
                if(notifPkg.equals(pkg) && isShowing)
                {

                    if(notifIntent == null && tempNotif.contentIntent != null)
                    {
                        notifIntent = tempNotif.contentIntent;
                    }

                    if(SDK_NUMBER < Build.VERSION_CODES.M)
                    {
                        Notification n  = new Notification.Builder(this)
                                .setContentTitle("")
                                .setContentText("")
                                .setSmallIcon(R.drawable.trans)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setFullScreenIntent(pendingIntent, true)
                                .setAutoCancel(true)
                                .build();
                        mNotificationManager.notify(1, n);
                    }
                    return;
                }

                // Stores text, package, icon and content intent, which the ticker uses when the
                // blank notification comes back.
                getTextAlt(tempNotif, pkg);

                notifPkg = pkg;
                notifIcon = tempNotif.icon;
                notifIntent = tempNotif.contentIntent;
            }

            // Below Android M the blank PRIORITY_MAX notification, with pendingIntent as its
            // full-screen intent, is posted under id 1; its own arrival in this method then
            // cancels it and, with prefTicker on, starts the ticker.
            if(SDK_NUMBER < Build.VERSION_CODES.M)
            {
                Notification n  = new Notification.Builder(this)
                        .setContentTitle("")
                        .setContentText("")
                        .setSmallIcon(R.drawable.trans)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setFullScreenIntent(pendingIntent, true)
                        .setAutoCancel(true)
                        .build();

                mNotificationManager.notify(1, n);
            }
        }else if(myPreference.getBoolean("prefTicker", false) && tempNotif.priority >= Notification.PRIORITY_DEFAULT && myPreference.getBoolean("prefTickerComp", false))
        {

            // While a ticker for the same package is up, only a missing content intent is filled
            // in; otherwise the new notification's text replaces the stored one and the overlay
            // path starts directly.
            if(notifPkg.equals(pkg)  && isShowing)
            {

                if(notifIntent == null && tempNotif.contentIntent != null)
                {
                    notifIntent = tempNotif.contentIntent;
                }

                return;
            }else
            {

                getTextAlt(tempNotif, pkg);
                notifPkg = pkg;
                notifIcon = tempNotif.icon;
                notifIntent = tempNotif.contentIntent;
                startTicker(notifIcon, notifPkg, notifText);
            }

        }

    }

    /**
     * Puts the service in the foreground with a minimum-priority notification; the tap action set
     * on the builder is marketPendingIntent.
     */
    public void showNotification(){

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notify)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(R.string.pref_memory))
                        .setPriority(NotificationCompat.PRIORITY_MIN);

        Intent main = getPackageManager().getLaunchIntentForPackage("com.talvovex.noheadsup");
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, main, 0);


        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.noheadsup.pro"));
        PendingIntent marketPendingIntent = PendingIntent.getActivity(this, 0, marketIntent, 0);
        mBuilder.setContentIntent(marketPendingIntent);

        Notification notificationNew = mBuilder.build();
        // The flags are added after build so the notification is ongoing, can't be cleared, and is
        // marked as belonging to a foreground service.
        notificationNew.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(NOTIFICATION, notificationNew);
    }

    /**
     * Rebuilds appsExclude from the pipe-separated excludeHeads preference; the default "none"
     * leaves it empty. Parsing stops at the first empty entry: "a|b" gives [a, b], while "a||b"
     * gives only [a]. A trailing "|" adds nothing, since String.split drops trailing empty
     * strings.
     */
    public void setException(){
        appsExclude = new ArrayList<String>();

        List<String> dialer = new ArrayList<String>();
        dialer.add("com.android.contacts");
        dialer.add("com.android.dialer");
        dialer.add("com.motorola.dialer");
        dialer.add("com.android.htcdialer");
        dialer.add("com.htc.htcdialer");
        dialer.add("com.htc.contacts");
        dialer.add("com.sonyericsson.android.socialphonebook");
        dialer.add("com.huawei.android.dialer");
        dialer.add("com.asus.contacts");

        String appsExcl = myPreference.getString("excludeHeads", "none");

        if(!appsExcl.equals("none"))
        {
            String[] flattened = appsExcl.split( "\\|" );

            for(String flat : flattened)
            {
                if(flat.equals("")) break;

                appsExclude.add(flat);
            }
        }

    }

    /**
     * Handles three keys and ignores the rest; prefTicker, prefRunning and the other ticker
     * settings need no handling here because they are read from myPreference each time they are
     * used.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("excludeHeads"))
        {
            setException();
        }else if(key.equals("prefShowNotific"))
        {
            if(myPreference.getBoolean("prefShowNotific", false))
            {
                showNotification();
            }else
            {
                // stopForeground(true) also removes the ongoing notification.
                stopForeground(true);
            }
        }else if(key.equals("prefForce"))
        {
            if(!myPreference.getBoolean("prefForce", false))
            {
                Intent in = new Intent();
                pendingIntent = PendingIntent.getActivity(this, 0, in, 0);
            }else
            {

                Intent in = new Intent();
                in.setClass(this, AppO.class);
                pendingIntent = PendingIntent.getActivity(this, 0, in, 0);


            }
        }
    }
    /**
     * Fills notifText only when the notification has tickerText; without it notifText stays empty
     * and startTicker returns at once. By default the ticker text is used. With prefTickerExtend
     * it becomes the title plus ":\n" followed by the first present of one inbox line, big text,
     * text, summary or ticker; a title "Chat" with text "Hi" and no inbox lines gives "Chat:\nHi".
     */
    @SuppressLint("NewApi")
    public void getTextAlt(Notification notification, String pkg)
    {
        title = "";
        text = "";
        notifText = "";

        CharSequence titlec = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence summaryc = notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence textc = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigTextc = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence [] inboxLines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        CharSequence ticker = notification.tickerText;

        if(ticker != null)
        {
            notifText = ticker.toString();

            if(myPreference.getBoolean("prefTickerExtend", false))
            {
                notifText = "";

                if(titlec != null) notifText = titlec.toString() + ":\n";

                if(inboxLines != null)
                {
                    // WhatsApp puts the newest line last
                    if(pkg.equals("com.whatsapp"))
                        notifText += inboxLines[inboxLines.length-1];
                    else notifText += inboxLines[0];
                }else if(bigTextc != null)
                {
                    notifText += bigTextc.toString();
                }else if(textc != null)
                {
                    notifText += textc.toString();
                }else if(summaryc != null) {
                    notifText += summaryc.toString();
                }else if(ticker != null)
                {
                    notifText += ticker.toString();
                }
            }
        }
    }


    /**
     * Shows nothing for empty text. With the keyguard up it shows nothing when prefTickerLock is
     * off, and when that preference is on it still shows nothing if the screen is off as well.
     */
    public void startTicker(int notifIcon, String notifPkg, String text)
    {
        Log.i("Notif added", "start ticker");
        if(text.equals("")) return;

        if((!myPreference.getBoolean("prefTickerLock", false) && km.inKeyguardRestrictedInputMode()) || (myPreference.getBoolean("prefTickerLock", false) && km.inKeyguardRestrictedInputMode() && !powerManager.isScreenOn())) return;

        // Without prefTickerComp and with the device unlocked, the system ticker is used: a
        // minimum-priority notification carrying the text as its ticker is posted under id 10 and
        // cancelled straight away. Otherwise the overlay is drawn.
        if(!myPreference.getBoolean("prefTickerComp", false) && !km.inKeyguardRestrictedInputMode())
        {
            Notification.Builder notBuilder = new Notification.Builder(this);
            notBuilder.setContentTitle("");
            notBuilder.setContentText("");
            notBuilder.setTicker(text);
            notBuilder.setPriority(Notification.PRIORITY_MIN);
            notBuilder.setAutoCancel(true);
            // A few fixed packages get a matching bundled icon; every other package gets the
            // notify icon.
            if(notifPkg.equals("com.whatsapp"))
                notBuilder.setSmallIcon(R.drawable.n_wa);
            else if(notifPkg.equals("com.twitter.android"))
                notBuilder.setSmallIcon(R.drawable.n_tw);
            else if(notifPkg.equals("com.facebook.katana"))
                notBuilder.setSmallIcon(R.drawable.n_fb);
            else if(notifPkg.equals("com.google.android.talk"))
                notBuilder.setSmallIcon(R.drawable.n_ha);
            else if(notifPkg.equals("com.google.android.gm"))
                notBuilder.setSmallIcon(R.drawable.n_gm);
            else
                notBuilder.setSmallIcon(R.drawable.notify);

            Notification notif = notBuilder.build();
            notif.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            mNotificationManager.notify(10, notif);
            mNotificationManager.cancel(10);
        }else
        {
            showTicker(notifIcon, notifPkg, text);
        }

    }

    /**
     * Returns at once if a ticker is already showing or its view is still on screen. Otherwise it
     * inflates a fresh overlay, fills in colour, text and icon, wires the touch action, adds the
     * view on the handler and hands the scroll view to playTicker for timing; stored scroll and
     * hide runnables are first removed from the handler.
     */
    public void showTicker(int iconId, String pkg, String notifText)
    {
        if(isShowing) return;
        isShowing = true;

        if(sideView != null)
        {
            if(sideView.isShown()) return;
        }

        handler.removeCallbacks(mAnimHide);
        handler.removeCallbacks(mAnimScroll);

        sideView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ticker_layout, null);

        scroll = (ScrollView) sideView.findViewById(R.id.scroll);
        textView = (TextView) sideView.findViewById(R.id.text);
        icon = (ImageView) sideView.findViewById(R.id.icon);
        ImageView bg = (ImageView) sideView.findViewById(R.id.bg);
        // The background colour comes from prefStatbarBgCol_int, black by default.
        int color=  myPreference.getInt("prefStatbarBgCol_int", Color.BLACK);
        bg.setBackgroundColor(color);

        setText();
        setIcon(iconId, pkg, iconSize);

        isTouched = false;

        // Only the first touch acts, through isTouched. prefOnTouch "1" does nothing, "2" (the
        // default) hides the ticker, and "3" opens the notification and then hides it. Returning
        // false leaves the event to the scroll view.
        scroll.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(!isTouched)
                {
                    isTouched = true;
                    String action = myPreference.getString("prefOnTouch", "2");
                    if(action.equals("1"));
                    else if(action.equals("2"))
                    {
                        hideTicker();
                    }else if(action.equals("3"))
                    {

                        // The content intent is sent directly when the device is unlocked or the
                        // keyguard is secure; with an insecure keyguard the App activity is
                        // started instead and gets the intent as its "pendingIntent" extra.
                        if(!km.inKeyguardRestrictedInputMode() || km.isKeyguardSecure())
                        {
                            try{

                                if(notifIntent != null)
                                {
                                    notifIntent.send();
                                }else
                                {
                                    Log.i("Notif added", "intent null");
                                }
                            } catch (PendingIntent.CanceledException e) {
                                e.printStackTrace();
                            }

                        }else
                        {
                            Intent start = new Intent(NotificationObserver.this, App.class);
                            start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            start.putExtra("pendingIntent", notifIntent);
                            startActivity(start);

                        }

                        hideTicker();

                    }
                }

                return false;
            }
        });




        // A full-width window one statusBarHeight tall at the top of the screen; NOT_FOCUSABLE and
        // NOT_TOUCH_MODAL let keys and touches outside it reach other windows. TYPE_SYSTEM_ERROR
        // needs the overlay permission.
        mParamsSide = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                statusBarHeight, 
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        mParamsSide.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;  

        // Adding the view is posted to the handler and playTicker is called before it runs; that
        // works because playTicker's layout listener fires only once the view is laid out. The
        // view starts one bar height low at 30% opacity and slides up over animSpeed (550 ms).
        handler.post(new Runnable()
        {
            @Override
            public void run() {
                mWindowManager.addView(sideView, mParamsSide);

                sideView.setTranslationY(statusBarHeight);
                sideView.setAlpha(0.3f);
                sideView.animate().alpha(1f).translationY(0)
                        .setDuration(animSpeed)
                        .setInterpolator(new LinearInterpolator());
            }
        });

        playTicker(scroll);
    }

    /**
     * Removes the stored mAnimHide and mAnimScroll runnables, hides the text, then slides the bar
     * up by its own height over animSpeed-200 (350 ms) and removes it at the end. notifPkg is
     * cleared at once but isShowing only when the slide ends, so no new ticker starts during the
     * animation. showTicker must have run first so that scroll and sideView are set.
     */
    private void hideTicker()
    {

        handler.removeCallbacks(mAnimHide);
        handler.removeCallbacks(mAnimScroll);

        scroll.setVisibility(View.GONE);
        sideView.animate().alpha(0.4f).translationY(-statusBarHeight).setDuration(animSpeed-200)
                .setInterpolator(new LinearInterpolator()).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                isShowing = false;
                sideView.setVisibility(View.GONE);
                mWindowManager.removeView(sideView);

            }
        });
        notifPkg = "";
    }

    /**
     * Waits for the first global layout so the text's real height is known; the listener removes
     * itself, so the timing is set up once per ticker.
     */
    public void playTicker(ScrollView scroll)
    {
        final RelativeLayout layout = (RelativeLayout) sideView.findViewById(R.id.layout);

        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example at density 2.0: a row is 28+13 = 41 px; text 120 px tall minus 2*5 px
                // leaves 110, and 41*3 = 123 is at least 110, so move = 3. The search stops at 19
                // rows, however tall the text is.
                int totalHeight = scroll.getChildAt(0).getHeight();
                totalHeight = (int) (totalHeight - 2*textUp);

                int fulltime;
                int i;
                int move = 0;
                // number of rows needed to scroll through the whole text
                for(i = 1; i < 20; i++)
                {
                    move = i;
                    if((textMove+textSize)*i >= totalHeight) break;

                }

                // seekTickerTime is in seconds, 3 by default. With move = 3, fulltime = 3*3000 +
                // 3*1000 = 12000 ms before the hide starts.
                interval = myPreference.getInt("seekTickerTime", 3)*1000;
                fulltime = interval*move+animText*move;

                // Posts fourteen scroll steps; step num runs after num*(interval+animText) ms and
                // moves the scroll offset from row num-1 to row num over animText.
                for(i = 1; i < 15; i++)
                {
                    final int num = i;
                    mAnimScroll = new Runnable()
                    {
                        @Override
                        public void run() {

                            // Example: num = 2 with 41 px rows animates the scroll offset from 41
                            // to 82, calling smoothScrollTo on each frame.
                            ValueAnimator realSmoothScrollAnimation =
                                    ValueAnimator.ofInt((num-1)*(textMove+textSize), num*(textMove+textSize));
                            realSmoothScrollAnimation.setDuration(animText);
                            realSmoothScrollAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {

                                    int scrollTo = (Integer) animation.getAnimatedValue();
                                    scroll.smoothScrollTo(0, scrollTo);
                                }
                            });
                            realSmoothScrollAnimation.start();
                        }

                    };
                    handler.removeCallbacks(mAnimScroll);
                    handler.postDelayed(mAnimScroll, interval*i+animText*i);

                }
                // The timed hide slides the bar up like hideTicker, and clears both isShowing and
                // notifPkg only when the slide ends.
                mAnimHide = new Runnable(){
                    @Override
                    public void run() {
                        sideView.animate().alpha(0.4f).translationY(-statusBarHeight).setDuration(animSpeed-200)
                                .setInterpolator(new LinearInterpolator()).withEndAction(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                isShowing = false;
                                notifPkg = "";
                                sideView.setVisibility(View.GONE);
                                mWindowManager.removeView(sideView);
                            }
                        });

                    }
                };
                handler.removeCallbacks(mAnimHide);
                handler.postDelayed(mAnimHide, fulltime);
            }
        });
    }


    /**
     * Shows notifText rather than a parameter; the size is given in pixels (COMPLEX_UNIT_PX)
     * because textSize was already converted from dp, and long text ends with an ellipsis.
     */
    public void setText()
    {
        textView.setText(notifText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setLineSpacing(spacing, 1);
    }

    /**
     * Loads the icon id from the posting package's own resources through a package context; a
     * missing package or resource id falls back to a bundled drawable. The size parameter sets
     * both layout dimensions, and icon must already have been looked up in showTicker.
     */
    public void setIcon(int iconId, String pkg, int iconSize)
    {

        Drawable iconSmall;

        try {

            iconSmall = null;
            Context cont = createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);

            Resources res = cont.getResources();
            // icon found
            if (res != null) {

                try {

                    iconSmall = res.getDrawable(iconId);
                } catch (Resources.NotFoundException e) {
                    iconSmall = getDrawable(R.drawable.n_tw);
                }
            }


        } catch (PackageManager.NameNotFoundException e) {

            iconSmall = getDrawable(R.drawable.n_tw);
        }

        icon.setBackground(iconSmall);
        icon.getLayoutParams().height = iconSize;
        icon.getLayoutParams().width = iconSize;

    }

    /**
     * Registered in onCreate for ACTION_SCREEN_ON only; the ticker it starts goes through
     * showTicker, which still returns early while another ticker is showing.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                {
                }else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
                {
                }else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                {
                }

                // show the pending ticker on the lock screen once the screen turns on
                if(intent.getAction().equals(Intent.ACTION_SCREEN_ON) && km.inKeyguardRestrictedInputMode() && !notifPkg.equals("") && myPreference.getBoolean("prefTicker", false) && myPreference.getBoolean("prefTickerLock", false))
                {
                    showTicker(notifIcon, notifPkg, notifText);
                }
            }
        }
    }

}
