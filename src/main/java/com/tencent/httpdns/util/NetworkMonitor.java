/*
 * A static monitor in two halves. init registers a connectivity receiver once, under the class
 * lock. setChangedHandler stores the handler and interval, and notifyChanged, reached from the
 * receiver or called directly, throttles calls and then runs the handler. A change that arrives
 * inside the interval is dropped, not queued for later. Until a handler is set, changes are
 * ignored and do not start the interval.
 */
package com.tencent.httpdns.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * Watches connectivity changes and passes them to the handler the host set, at most once per the
 * interval it gave (ms). notifyChanged() is the manual trigger. init never throws: it runs inside
 * HttpDNS.init, whose callers catch only UnsatisfiedLinkError.
 */
public class NetworkMonitor {
    private static final String TAG = "HttpDNS";

    /**
     * Called on the thread that reported the change (the main thread for broadcasts).
     */
    public static interface NetworkChangedHandler {
        void onNetworkChanged();
    }

    private static volatile NetworkChangedHandler sHandler;
    private static volatile long sInterval;
    /**
     * -1 means never notified, so the first change after a handler is set always passes. It is
     * guarded by the class lock.
     */
    private static long sLastNotifyTime = -1;
    /**
     * Guarded by the class lock through synchronized init.
     */
    private static boolean sRegistered;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered on registration is the current state, not a change.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                    && !isInitialStickyBroadcast()) {
                notifyChanged();
            }
        }
    };

    public static synchronized void init(Context context) {
        if (sRegistered || context == null) {
            return;
        }
        try {
            // The application context is used so the receiver is not tied to the lifetime of the
            // caller's activity.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // The flag argument exists from API 33. Not exported means other apps cannot send to
            // this receiver, while system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(sReceiver, filter);
            }
            // Set only after registration succeeds, so after a failure a later init call tries
            // again.
            sRegistered = true;
        } catch (Throwable t) {
            LogHolder.logger.log(Log.WARN, TAG, "NetworkMonitor init failed: " + t);
        }
    }

    public static void setChangedHandler(NetworkChangedHandler handler, long timeInterval) {
        sInterval = timeInterval;
        sHandler = handler;
    }

    public static void notifyChanged() {
        NetworkChangedHandler handler = sHandler;
        if (handler == null) {
            return;
        }
        synchronized (NetworkMonitor.class) {
            long now = SystemClock.elapsedRealtime();
            // For example, with interval 3000 and last 10000: now=12000 is dropped, and now=13000
            // passes and becomes the new last time.
            if (sLastNotifyTime >= 0 && now - sLastNotifyTime < sInterval) {
                return;
            }
            sLastNotifyTime = now;
        }
        // The handler runs outside the lock, so a slow handler does not block other threads from
        // checking the throttle.
        try {
            handler.onNetworkChanged();
        } catch (Exception e) {
            LogHolder.logger.log(Log.ERROR, TAG, "network changed handler failed: " + e);
        }
    }
}
