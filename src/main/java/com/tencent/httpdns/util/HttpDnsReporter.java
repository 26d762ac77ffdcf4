/*
 * Every public method builds a Properties object through props and put, and passes it to send,
 * which reads the volatile reporter once and calls it inside a catch. Reports that repeat on every
 * resolution go through once(), which remembers keys in a map shared by all threads and capped at
 * MAX_ONCE_KEYS. All other reports go out each time they are called. Body text is cut to
 * MAX_BODY_LENGTH characters before it is stored.
 */
package com.tencent.httpdns.util;

import android.util.Log;

import com.tencent.httpdns.HttpDNS;
import com.tencent.httpdns.model.BgpIpInfo;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns httpdns failures into reports for the HttpDNS.Reporter the host set. Hooks can fire before
 * setReporter runs, so every method is null-safe and works without init(); a missing reporter
 * drops the report. The sink gets (type, host, code or -1, "", short event label, properties):
 * every detail is in the properties, which are never null and hold no null value. Reports that
 * can fire on every resolution (unsupported host, no service, empty host) go out once per key.
 */
public class HttpDnsReporter {
    private static final String TAG = "HttpDNS";

    /**
     * Passed as the first argument of HttpDNS.Reporter.report. Each value matches exactly one
     * public method here.
     */
    public static final int TYPE_NO_SERVICE = 1;
    public static final int TYPE_EMPTY_HOST = 2;
    public static final int TYPE_HOOK_EXCEPTION = 3;
    public static final int TYPE_HOOK_FAIL = 4;
    public static final int TYPE_RESOLVE_EMPTY = 5;
    public static final int TYPE_RESOLVE_ERROR = 6;
    public static final int TYPE_RESOLVE_EXCEPTION = 7;
    public static final int TYPE_RESOLVE_UNSUPPORTED = 8;
    public static final int TYPE_BGP_PARSE_FAILURE = 9;
    public static final int TYPE_BGP_ERROR = 10;

    private static final int MAX_ONCE_KEYS = 256;
    private static final int MAX_BODY_LENGTH = 256;

    private static volatile HttpDNS.Reporter sReporter;
    /**
     * Keys already reported. Entries are never removed, so each key fires at most once for the
     * life of the process.
     */
    private static final Map<String, Boolean> sReportedOnce = new ConcurrentHashMap<>();

    /**
     * Called by HttpDNS when GaiException is missing. Nothing needs setting up; kept as the
     * caller's hook.
     */
    public static void init() {
        LogHolder.logger.log(Log.INFO, TAG, "HttpDnsReporter init");
    }

    public static void setReporter(HttpDNS.Reporter reporter) {
        sReporter = reporter;
    }

    public static void reportNoService(String host) {
        // The key does not include the host, so only the first host that finds no service is ever
        // reported.
        if (once("no_service")) {
            send(TYPE_NO_SERVICE, host, -1, "no_service", props("host", host));
        }
    }

    public static void reportEmptyHost(String hookName) {
        // The key is per hook name, so each hook reports an empty host once.
        if (once("empty_host|" + hookName)) {
            send(TYPE_EMPTY_HOST, "", -1, "empty_host", props("hook", hookName));
        }
    }

    public static void report(String hookName, String host, Exception e) {
        Properties p = props("hook", hookName);
        put(p, "host", host);
        put(p, "throwable", String.valueOf(e));
        // Hook exceptions are not deduplicated, so each call sends a report.
        send(TYPE_HOOK_EXCEPTION, host, -1, "hook_exception", p);
    }

    public static void report(String hookFailMsg, int hookFailCode, String libcPath, String javacorePath,
                              String runtimePath, String externalPath, String webviewPath) {
        Properties p = props("msg", hookFailMsg);
        // The code is stored as text here and also passed as the sink's numeric code argument.
        put(p, "code", String.valueOf(hookFailCode));
        put(p, "libc", libcPath);
        put(p, "libjavacore", javacorePath);
        put(p, "libandroid_runtime", runtimePath);
        put(p, "externals_comm", externalPath);
        put(p, "webview", webviewPath);
        send(TYPE_HOOK_FAIL, "", hookFailCode, "hook_fail", p);
    }

    public static void reportResolveEmpty(long elapseMs, String host, String queryUrl, String body) {
        Properties p = props("host", host);
        put(p, "elapse", String.valueOf(elapseMs));
        put(p, "url", queryUrl);
        put(p, "body", truncate(body));
        send(TYPE_RESOLVE_EMPTY, host, -1, "resolve_empty", p);
    }

    public static void reportResolveError(long elapseMs, String host, String queryUrl, int code,
                                          int responseCode, String throwable) {
        Properties p = props("host", host);
        put(p, "elapse", String.valueOf(elapseMs));
        put(p, "url", queryUrl);
        put(p, "code", String.valueOf(code));
        put(p, "responseCode", String.valueOf(responseCode));
        put(p, "throwable", throwable);
        send(TYPE_RESOLVE_ERROR, host, code, "resolve_error", p);
    }

    public static void reportResolveException(String host, Exception e) {
        Properties p = props("host", host);
        put(p, "throwable", String.valueOf(e));
        send(TYPE_RESOLVE_EXCEPTION, host, -1, "resolve_exception", p);
    }

    public static void reportResolveUnsupported(String host, BgpIpInfo info, String allowedSuffixes) {
        // The key is per host, so each unsupported host is reported once, with the server state at
        // that moment.
        if (once("unsupported|" + host)) {
            Properties p = props("host", host);
            // String.valueOf gives "null" for a missing info, so the property always has a value.
            put(p, "bgp", String.valueOf(info));
            put(p, "allowed", allowedSuffixes);
            send(TYPE_RESOLVE_UNSUPPORTED, host, -1, "resolve_unsupported", p);
        }
    }

    public static void reportBgpParseFailure(long elapseMs, String body, String bgpUrl) {
        Properties p = props("elapse", String.valueOf(elapseMs));
        put(p, "body", truncate(body));
        put(p, "url", bgpUrl);
        send(TYPE_BGP_PARSE_FAILURE, "", -1, "bgp_parse_failure", p);
    }

    public static void reportBgpError(long elapseMs, int code, int responseCode, String bgpUrl, String throwable) {
        Properties p = props("elapse", String.valueOf(elapseMs));
        put(p, "code", String.valueOf(code));
        put(p, "responseCode", String.valueOf(responseCode));
        put(p, "url", bgpUrl);
        put(p, "throwable", throwable);
        send(TYPE_BGP_ERROR, "", code, "bgp_error", p);
    }

    /**
     * True the first time a key is seen. Past MAX_ONCE_KEYS keys nothing more is reported, which
     * keeps the memory bounded.
     */
    private static boolean once(String key) {
        // The size is checked before inserting. Once 256 keys are stored, even keys never seen
        // before return false, so all once-reports stop.
        if (sReportedOnce.size() >= MAX_ONCE_KEYS) {
            return false;
        }
        return sReportedOnce.putIfAbsent(String.valueOf(key), Boolean.TRUE) == null;
    }

    private static Properties props(String key, String value) {
        Properties p = new Properties();
        put(p, key, value);
        return p;
    }

    private static void put(Properties p, String key, String value) {
        // Properties.setProperty rejects a null value, so null becomes "" and the sink never sees
        // null.
        p.setProperty(key, value == null ? "" : value);
    }

    private static String truncate(String body) {
        // Cuts by characters. A body of 300 characters keeps its first 256, and null passes
        // through to put, which turns it into "".
        if (body != null && body.length() > MAX_BODY_LENGTH) {
            return body.substring(0, MAX_BODY_LENGTH);
        }
        return body;
    }

    private static void send(int type, String host, int code, String label, Properties p) {
        // Reading the volatile field once means a concurrent setReporter cannot change the sink
        // between the null check and the call.
        HttpDNS.Reporter reporter = sReporter;
        // The debug line is written even when no reporter is set, so dropped reports still appear
        // in the log.
        LogHolder.logger.log(Log.DEBUG, TAG, "report " + label + ", host: " + host);
        if (reporter == null) {
            return;
        }
        try {
            reporter.report(type, host == null ? "" : host, code, "", label, p);
        } catch (Throwable t) {
            LogHolder.logger.log(Log.WARN, TAG, "report " + label + " failed: " + t);
        }
    }
}
