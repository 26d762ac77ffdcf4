/*
 * Gives httpdns code one static logger that can be swapped at any time. Callers either read the
 * public volatile field or go through HttpDnsLogger.log. Both paths read the field on each call,
 * so a replacement takes effect for the next line logged.
 */
package com.tencent.httpdns.util;

import android.util.Log;

import com.tencent.httpdns.HttpDNS;

/**
 * Holds the logger httpdns writes through. Until the host sets its own (HttpDNSInstance does so
 * after HttpDNS.init and the hook-enable calls), lines go to android.util.Log. The field is never
 * null; setLogger(null) keeps the current logger.
 */
public class LogHolder {

    private static final HttpDNS.Logger DEFAULT_LOGGER = new HttpDNS.Logger() {
        @Override
        public void log(int level, String tag, String msg) {
            // Levels outside Log.VERBOSE..Log.ASSERT are dropped instead of being passed to
            // Log.println.
            if (level >= Log.VERBOSE && level <= Log.ASSERT) {
                // A null message is written as the text "null".
                Log.println(level, tag, msg == null ? "null" : msg);
            }
        }
    };

    /**
     * Volatile, so a logger set on one thread is used by log calls on all others.
     */
    public static volatile HttpDNS.Logger logger = DEFAULT_LOGGER;

    public static void setLogger(HttpDNS.Logger newLogger) {
        if (newLogger != null) {
            logger = newLogger;
        }
    }

    /**
     * Static entry for classes that log without holding the logger (HttpDnsService).
     */
    public static class HttpDnsLogger {
        public static void log(int level, String tag, String msg) {
            logger.log(level, tag, msg);
        }
    }
}
