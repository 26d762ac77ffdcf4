/*
 * Stand-in for the SDK's servers, which cannot be reached here: the license-host CGIs
 * (tv.<suffix>, tvlog.<suffix>, pay-video.play.<suffix> on the *.example license suffixes), the
 * IRS report hosts and the HttpDNS resolver. Two okhttp MockWebServer instances on 127.0.0.1 act
 * as the proxies the SDK is configured with: a plain HTTP proxy, and a CONNECT proxy that speaks
 * TLS with a certificate for the license hosts made at start. A third one, started on request,
 * answers HttpDNS "/d?dn=" lookups on 127.0.0.1:80. Answers are computed by StandInRoutes from
 * the request, the in-memory state kept here and the data file standin-data.json beside it.
 */
package com.tencent.ktsdk.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test harness: {@code StandInServer.start()}, then {@code UniSDKShell.init(ctx, server.sdkParams())}.
 * Every request is recorded by path; state accessors and a few controls let tests see and steer
 * what the SDK gets. All methods are thread-safe (the servers answer on their own threads).
 */
public final class StandInServer {
    /** Classpath name of the data file (stubs/server/resources). */
    public static final String DATA_FILE = "/standin-data.json";
    /** Lifetime in seconds of the keys issued by get_tvskey and get_sesskey. */
    public static final int KEY_LIFETIME_SEC = 7200;
    /** Largest accepted difference, in seconds, between a ticket's sys_time and the server clock. */
    public static final int MAX_CLOCK_SKEW_SEC = 300;

    private static final String LOOPBACK = "127.0.0.1";
    private static final String[] LICENSE_SUFFIXES = {"licensehost-a.example", "licensehost-b.example",
            "licensehost-c.example", "licensehost-d.example", "licensehost-e.example"};

    /** MockWebServer logs every request at INFO; held here so the level set below sticks. */
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer plainProxy = new MockWebServer();
    private final MockWebServer tlsProxy = new MockWebServer();
    private MockWebServer dnsResponder;
    private SSLContext previousDefault;
    private final StandInRoutes routes;

    // ---- data file ----
    final JSONObject data;
    final List<Account> accounts = new ArrayList<>();
    final List<Item> catalogue = new ArrayList<>();
    final Map<String, String> config = new LinkedHashMap<>();

    // ---- in-memory state, guarded by this ----
    final List<SeenRequest> seen = new ArrayList<>();
    final Map<String, String> guidSecrets = new LinkedHashMap<>();
    final Map<String, DevIds> devIds = new HashMap<>();
    final List<String> tvsKeys = new ArrayList<>();
    final List<String> sessKeys = new ArrayList<>();
    final List<TicketAttempt> ticketAttempts = new ArrayList<>();
    final Set<String> liveSessions = new HashSet<>();
    final Set<String> vipUsers = new HashSet<>();
    final List<Upload> uploads = new ArrayList<>();
    final List<SeenRequest> irsReports = new ArrayList<>();
    long clockOffsetSec;
    int refuseTickets;
    int emptyTickets;
    int failUploads;
    int failIrs;
    private final Set<String> garbledPaths = new HashSet<>();

    private StandInServer() {
        MOCK_SERVER_LOG.setLevel(Level.WARNING);
        data = loadData();
        JSONArray list = data.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            Account a = new Account(list.optJSONObject(i));
            accounts.add(a);
            liveSessions.add(a.vusession);
        }
        list = data.optJSONArray("catalogue");
        for (int i = 0; list != null && i < list.length(); i++) {
            catalogue.add(new Item(list.optJSONObject(i)));
        }
        JSONObject cfg = data.optJSONObject("config");
        if (cfg != null) {
            for (java.util.Iterator<String> it = cfg.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = cfg.opt(key);
                config.put(key, String.valueOf(v));
            }
        }
        routes = new StandInRoutes(this);
    }

    /**
     * Starts both proxies on 127.0.0.1 (free ports) and makes the stand-in certificate trusted by
     * setting the JVM's default SSLContext, which the SDK's https client is built from.
     */
    public static StandInServer start() {
        StandInServer server = new StandInServer();
        try {
            server.startProxies();
        } catch (IOException e) {
            server.shutdown();
            throw new IllegalStateException("stand-in server did not start", e);
        }
        return server;
    }

    private void startProxies() throws IOException {
        HeldCertificate.Builder cert = new HeldCertificate.Builder()
                .commonName("tv." + LICENSE_SUFFIXES[3])
                .addSubjectAlternativeName("localhost");
        for (String suffix : LICENSE_SUFFIXES) {
            cert.addSubjectAlternativeName(suffix)
                    .addSubjectAlternativeName("*." + suffix)
                    .addSubjectAlternativeName("*.play." + suffix)
                    .addSubjectAlternativeName("*.conn." + suffix);
        }
        HeldCertificate held = cert.build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(held).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(held.certificate()).build();
        try {
            previousDefault = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            previousDefault = null;
        }
        SSLContext.setDefault(clientCerts.sslContext());

        List<Protocol> http11 = Collections.singletonList(Protocol.HTTP_1_1);
        plainProxy.setProtocols(http11);
        plainProxy.setDispatcher(new PlainDispatcher());
        plainProxy.start(InetAddress.getByName(LOOPBACK), 0);

        tlsProxy.setProtocols(http11);
        tlsProxy.useHttps(serverCerts.sslSocketFactory(), true);
        tlsProxy.setDispatcher(new TunnelDispatcher());
        tlsProxy.start(InetAddress.getByName(LOOPBACK), 0);
    }

    /**
     * Starts the HttpDNS responder on 127.0.0.1:80 (the SDK builds {@code http://<ip>/d?dn=} with
     * no port). Retries the bind for up to 10 s in case another run holds the port; returns whether
     * it is up. It answers every path like the plain proxy.
     */
    public synchronized boolean startDnsResponder() {
        if (dnsResponder != null) {
            return true;
        }
        // The bind to port 80 is retried every 200 ms until the 10 s deadline. The deadline is
        // checked only after a failed attempt, so one more try can begin just before it passes. On
        // failure the method returns false and leaves dnsResponder null, so a later call starts
        // the retries again.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            MockWebServer server = new MockWebServer();
            server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
            server.setDispatcher(new PlainDispatcher());
            try {
                server.start(InetAddress.getByName(LOOPBACK), 80);
                dnsResponder = server;
                return true;
            } catch (IOException e) {
                closeQuietly(server);
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                sleep(200);
            }
        }
    }

    /** Stops every server and puts back the default SSLContext there was before start(). */
    public void shutdown() {
        closeQuietly(plainProxy);
        closeQuietly(tlsProxy);
        synchronized (this) {
            if (dnsResponder != null) {
                closeQuietly(dnsResponder);
                dnsResponder = null;
            }
        }
        if (previousDefault != null) {
            SSLContext.setDefault(previousDefault);
        }
    }

    /**
     * The parameters a host passes to UniSDKShell.init: the data file's sdk_params (pt, pr,
     * channel, license SARFT, appid, appkey, wx_appid, debug) plus both proxies.
     */
    public Map<String, String> sdkParams() {
        Map<String, String> params = new LinkedHashMap<>();
        JSONObject p = data.optJSONObject("sdk_params");
        if (p != null) {
            for (java.util.Iterator<String> it = p.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, p.optString(key));
            }
        }
        params.put("proxy_ip", LOOPBACK);
        params.put("proxy_port", String.valueOf(plainProxy.getPort()));
        params.put("proxy_ip_https", LOOPBACK);
        params.put("proxy_port_https", String.valueOf(tlsProxy.getPort()));
        return params;
    }

    public int plainProxyPort() {
        return plainProxy.getPort();
    }

    public int tlsProxyPort() {
        return tlsProxy.getPort();
    }

    // ---------------------------------------------------------------- recorded state

    /** Every request seen so far (CONNECT lines included), oldest first. */
    public synchronized List<SeenRequest> allRequests() {
        return new ArrayList<>(seen);
    }

    /** The requests whose URL path equals {@code path}, e.g. "/pivos-tvbin/auth/get_tvskey". */
    public synchronized List<SeenRequest> requests(String path) {
        List<SeenRequest> out = new ArrayList<>();
        for (SeenRequest r : seen) {
            if (r.path.equals(path)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Waits (bounded by timeoutMs) until at least {@code count} requests to {@code path} were seen
     * and returns them; the list is shorter when the time ran out.
     */
    public List<SeenRequest> awaitRequests(String path, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        List<SeenRequest> found = requests(path);
        while (found.size() < count && System.currentTimeMillis() < end) {
            sleep(50);
            found = requests(path);
        }
        return found;
    }

    /** guid -> guid_secret of every guid the server issued or registered. */
    public synchronized Map<String, String> issuedGuids() {
        return new LinkedHashMap<>(guidSecrets);
    }

    /** The ids issued for an android_id, or null. */
    public synchronized DevIds devIds(String androidId) {
        return devIds.get(androidId);
    }

    /** Keys issued by get_tvskey (guid path), oldest first. */
    public synchronized List<String> issuedTvsKeys() {
        return new ArrayList<>(tvsKeys);
    }

    /** Keys issued by get_sesskey (virtual path), oldest first. */
    public synchronized List<String> issuedSessKeys() {
        return new ArrayList<>(sessKeys);
    }

    /**
     * Every get_tvskey / get_sesskey attempt with the random and sys_time its ticket carried, so a
     * test can follow one retry chain (each attempt draws a new random).
     */
    public synchronized List<TicketAttempt> ticketAttempts() {
        return new ArrayList<>(ticketAttempts);
    }

    /** Log files kept from client_log_upload and client_log_upload_auto, oldest first. */
    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** IRS hits (hmts2s POSTs and hvt GETs), oldest first. */
    public synchronized List<SeenRequest> irsReports() {
        return new ArrayList<>(irsReports);
    }

    /** The data file's accounts as held now (authrefresh replaces access_token and vusession). */
    public synchronized List<Account> accounts() {
        return new ArrayList<>(accounts);
    }

    /** The first account with this kt_login ("qq", "wx"), or null. */
    public synchronized Account account(String ktLogin) {
        for (Account a : accounts) {
            if (a.ktLogin.equalsIgnoreCase(ktLogin)) {
                return a;
            }
        }
        return null;
    }

    /** The data file's catalogue. */
    public List<Item> catalogue() {
        return Collections.unmodifiableList(catalogue);
    }

    /** The first catalogue item that needs VIP (needVip true) or not, with a cid. */
    public Item item(boolean needVip) {
        for (Item i : catalogue) {
            if (i.needVip == needVip && !i.cid.isEmpty()) {
                return i;
            }
        }
        return null;
    }

    /** The config value get_cfg answers for a cfg name, or null. */
    public synchronized String configValue(String name) {
        return config.get(name);
    }

    /** The server clock in unix seconds (the local clock plus the offset). */
    public synchronized long serverTimeSec() {
        return System.currentTimeMillis() / 1000 + clockOffsetSec;
    }

    // ---------------------------------------------------------------- controls

    /** Moves the server clock by {@code seconds} against the local one. */
    public synchronized void setClockOffsetSec(long seconds) {
        clockOffsetSec = seconds;
    }

    /** The next {@code n} ticket requests (get_tvskey, get_sesskey) are refused with sys_time. */
    public synchronized void refuseNextTickets(int n) {
        refuseTickets = n;
    }

    /** The next {@code n} ticket requests that would issue a key answer ret 0 with an empty ticket. */
    public synchronized void emptyNextTickets(int n) {
        emptyTickets = n;
    }

    /** The next {@code n} log uploads answer ret != 0 and are not kept. */
    public synchronized void failNextUploads(int n) {
        failUploads = n;
    }

    /** The next {@code n} IRS hits answer HTTP 503 and are not kept (they are still seen). */
    public synchronized void failNextIrs(int n) {
        failIrs = n;
    }

    /** The next request to {@code path} gets a body that is not JSON. */
    public synchronized void garbleNext(String path) {
        garbledPaths.add(path);
    }

    /** Makes a vusession unknown: loginstate and authrefresh then answer non-zero for it. */
    public synchronized void forgetSession(String vusession) {
        liveSessions.remove(vusession);
    }

    /** Sets or sets back an account's VIP state (all accounts start unpaid). */
    public synchronized void setVip(String vuserid, boolean vip) {
        if (vip) {
            vipUsers.add(vuserid);
        } else {
            vipUsers.remove(vuserid);
        }
    }

    /** Replaces (or with null removes) a config value that get_cfg answers. */
    public synchronized void setConfigValue(String name, String value) {
        if (value == null) {
            config.remove(name);
        } else {
            config.put(name, value);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private MockResponse handle(RecordedRequest request, boolean tls) {
        SeenRequest r = SeenRequest.of(request, tls);
        synchronized (this) {
            seen.add(r);
            if (garbledPaths.remove(r.path)) {
                return new MockResponse().setBody("stand-in: garbled reply");
            }
        }
        try {
            return routes.answer(r);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody("stand-in error: " + e);
        }
    }

    /** Answers requests that come through the plain proxy (absolute-form URLs). */
    private final class PlainDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            return handle(request, false);
        }
    }

    /**
     * Answers CONNECT by upgrading the tunnel to TLS; MockWebServer reads the tunnel policy from
     * peek(), so peek() must return the same policy. Requests inside the tunnel are then
     * answered like the plain ones.
     */
    private final class TunnelDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
                synchronized (StandInServer.this) {
                    seen.add(SeenRequest.of(request, false));
                }
                return upgrade();
            }
            return handle(request, true);
        }

        @Override
        public MockResponse peek() {
            return upgrade();
        }

        private MockResponse upgrade() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END).clearHeaders();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject loadData() {
        try (InputStream in = StandInServer.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " not on the class path");
            }
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(MockWebServer server) {
        try {
            server.shutdown();
        } catch (IOException | RuntimeException ignored) {
            // not started or already closed
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- public value types

    /** An account of the data file. access_token and vusession change when authrefresh runs. */
    public static final class Account {
        public final String ktLogin;
        public final String mainLogin;
        public final long vuid;
        public final String vuserid;
        public final String openid;
        public final String vtokenKey;
        public final String nick;
        public final String logo;
        public volatile String accessToken;
        public volatile String vusession;
        /** The data file's entry, whose vouchers, records and coupons the pay queries answer. */
        final JSONObject entry;

        Account(JSONObject o) {
            entry = o;
            ktLogin = o.optString("kt_login");
            mainLogin = o.optString("main_login", ktLogin);
            vuid = o.optLong("vuid");
            vuserid = o.optString("vuserid", String.valueOf(vuid));
            openid = o.optString("openid");
            vtokenKey = o.optString("vtoken_key");
            nick = o.optString("nick");
            logo = o.optString("logo");
            accessToken = o.optString("access_token");
            vusession = o.optString("vusession");
        }
    }

    /** A catalogue entry: a cid/vid (vod_type 0) or a pid (vod_type 1), whether it needs VIP. */
    public static final class Item {
        public final String cid;
        public final String vid;
        public final String pid;
        public final String title;
        public final boolean needVip;
        /** The VIP business ids that open it; empty for free items. */
        public final int[] bids;

        Item(JSONObject o) {
            cid = o.optString("cid");
            vid = o.optString("vid");
            pid = o.optString("pid");
            title = o.optString("title");
            needVip = o.optInt("need_vip") == 1;
            JSONArray b = o.optJSONArray("bids");
            bids = new int[b == null ? 0 : b.length()];
            for (int i = 0; i < bids.length; i++) {
                bids[i] = b.optInt(i);
            }
        }
    }

    /** One ticket request as the server judged it. */
    public static final class TicketAttempt {
        public static final String REFUSED = "refused";
        public static final String ISSUED = "issued";
        public static final String EMPTY = "empty";

        /** "/pivos-tvbin/auth/get_tvskey" or "/i-tvbin/open/get_sesskey". */
        public final String path;
        /** The random the ticket carried, "" when it could not be opened. */
        public final String random;
        /** The sys_time the ticket carried (0 on a first attempt). */
        public final long sysTime;
        /** REFUSED, ISSUED or EMPTY (ret 0 with an empty ticket_server). */
        public final String outcome;
        /** The server clock sent back as data.sys_time. */
        public final long answeredSysTime;
        /** The key issued, "" unless ISSUED. */
        public final String key;

        TicketAttempt(String path, String random, long sysTime, String outcome, long answeredSysTime, String key) {
            this.path = path;
            this.random = random;
            this.sysTime = sysTime;
            this.outcome = outcome;
            this.answeredSysTime = answeredSysTime;
            this.key = key;
        }
    }

    /** The tv_devid ids issued for one android_id. */
    public static final class DevIds {
        public final String appDevId;
        public final String commDevId;
        public final String commDevIdSeq;

        DevIds(String appDevId, String commDevId, String commDevIdSeq) {
            this.appDevId = appDevId;
            this.commDevId = commDevId;
            this.commDevIdSeq = commDevIdSeq;
        }
    }

    /** A kept log upload: the request's query parameters and the "source" file part. */
    public static final class Upload {
        /** "/client_log/client_log_upload" (manual) or "/client_log/client_log_upload_auto". */
        public final String path;
        public final HttpUrl url;
        public final String fileName;
        public final byte[] file;

        Upload(String path, HttpUrl url, String fileName, byte[] file) {
            this.path = path;
            this.url = url;
            this.fileName = fileName;
            this.file = file;
        }

        /** A query parameter of the upload URL (type, sub_type, guid, partInfo keys), or "". */
        public String param(String name) {
            String v = url.queryParameter(name);
            return v == null ? "" : v;
        }

        /** The file un-gzipped as UTF-8 text, or its raw bytes as text when it is not gzip. */
        public String text() {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(file))) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return new String(file, StandardCharsets.UTF_8);
            }
        }
    }

    /** One request as the server saw it. */
    public static final class SeenRequest {
        public final String method;
        /** The full URL the SDK asked for (https inside the TLS tunnel). */
        public final HttpUrl url;
        public final String host;
        public final String path;
        public final Headers headers;
        public final byte[] body;

        private SeenRequest(String method, HttpUrl url, Headers headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.host = url == null ? "" : url.host();
            this.path = url == null ? "" : url.encodedPath();
            this.headers = headers;
            this.body = body;
        }

        static SeenRequest of(RecordedRequest r, boolean tls) {
            String line = r.getRequestLine() == null ? "" : r.getRequestLine();
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            String target = first >= 0 && last > first ? line.substring(first + 1, last) : "/";
            HttpUrl url;
            if ("CONNECT".equalsIgnoreCase(r.getMethod())) {
                url = HttpUrl.parse("https://" + target + "/");
            } else if (target.startsWith("/")) {
                String host = r.getHeader("Host") == null ? LOOPBACK : r.getHeader("Host");
                url = HttpUrl.parse((tls ? "https://" : "http://") + host + target);
            } else {
                url = HttpUrl.parse(target);
            }
            return new SeenRequest(r.getMethod(), url, r.getHeaders(), r.getBody().clone().readByteArray());
        }

        /** A query parameter, else a form-body parameter, decoded; "" when absent. */
        public String param(String name) {
            String v = url == null ? null : url.queryParameter(name);
            if (v == null && isForm()) {
                HttpUrl form = HttpUrl.parse("http://form.invalid/?" + bodyText());
                v = form == null ? null : form.queryParameter(name);
            }
            return v == null ? "" : v;
        }

        /** A value of the cookie header ("k=v;k=v"), or "". */
        public String cookie(String name) {
            String cookie = headers.get("cookie");
            if (cookie == null) {
                return "";
            }
            for (String pair : cookie.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
            return "";
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private boolean isForm() {
            String type = headers.get("Content-Type");
            return type != null && type.startsWith("application/x-www-form-urlencoded");
        }

        @Override
        public String toString() {
            return method + " " + (url == null ? "?" : url.scheme() + "://" + host + path);
        }
    }
}
