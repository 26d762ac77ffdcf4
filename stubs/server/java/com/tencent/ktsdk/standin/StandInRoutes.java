/*
 * Stand-in for the answers of the SDK's servers (guid, tv_devid, TVS key tickets, global config,
 * device functions, server time, video rights, login state, pay queries, cid bids, log upload,
 * IRS reports, HttpDNS, speed test, login/pay pages). Used by StandInServer; each answer is
 * computed from the request, the server's in-memory state and its data file, in the JSON shapes
 * the SDK's parsers read.
 */
package com.tencent.ktsdk.standin;

import com.tencent.ktsdk.standin.StandInServer.Account;
import com.tencent.ktsdk.standin.StandInServer.DevIds;
import com.tencent.ktsdk.standin.StandInServer.Item;
import com.tencent.ktsdk.standin.StandInServer.SeenRequest;
import com.tencent.ktsdk.standin.StandInServer.TicketAttempt;
import com.tencent.ktsdk.standin.StandInServer.Upload;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInRoutes {
    /** ret of an answer for an unknown or expired login (loginstate, authrefresh, pay queries). */
    static final int RET_NOT_LOGIN = 1;
    /** code carried with RET_NOT_LOGIN. */
    static final int CODE_NOT_LOGIN = 1001;
    /** ret of a refused ticket; the answer carries data.sys_time. */
    static final int RET_TICKET_REFUSED = 2;

    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Pattern TICKET_PLAIN = Pattern.compile("([0-9a-f]{32})\\|(-?\\d+)");
    private static final int SPEED_TEST_BYTES = 262144;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInServer s;

    StandInRoutes(StandInServer server) {
        s = server;
    }

    MockResponse answer(SeenRequest r) throws JSONException {
        switch (r.path) {
            case "/pivos-tvbin/auth/get_guid":
                return getGuid(r);
            case "/pivos-tvbin/auth/heart_beat":
                return heartBeat(r);
            case "/i-tvbin/tv_devid/get_tv_devid":
            case "/i-tvbin/tv_devid/check_tv_devid":
                return tvDevId(r);
            case "/pivos-tvbin/auth/get_tvskey":
                return tvsKey(r);
            case "/i-tvbin/open/get_sesskey":
                return sessKey(r);
            case "/i-tvbin/cfg/get_cfg":
                return config(r);
            case "/i-tvbin/user_info/get_apk_functions":
                return ok(s.data.optJSONObject("device_functions"));
            case "/i-tvbin/sys/check_sys_info":
                return sysInfo(r);
            case "/i-tvbin/open/cid_vip":
            case "/i-tvbin/open/playable":
                return videoRight(r);
            case "/i-tvbin/login/loginstate":
                return loginState(r);
            case "/i-tvbin/login/authrefresh":
                return authRefresh(r);
            case "/i-tvbin/pay/vip_info":
            case "/i-tvbin/pay/vip_query_voucher":
            case "/i-tvbin/pay/vip_query_single_record":
            case "/i-tvbin/pay/query_coupons":
                return payQuery(r);
            case "/fcgi-bin/ott_get_cid_bids":
                return cidBids(r);
            case "/client_log/client_log_upload":
            case "/client_log/client_log_upload_auto":
                return logUpload(r);
            case "/hmts2s":
            case "/hvt":
                synchronized (s) {
                    if (s.failIrs > 0) {
                        s.failIrs--;
                        return new MockResponse().setResponseCode(503);
                    }
                    s.irsReports.add(r);
                }
                return new MockResponse().setBody("");
            case "/d":
                return dns(r);
            case "/speedtest.bin":
                return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                        .setBody(new Buffer().write(new byte[SPEED_TEST_BYTES]));
            case "/i-tvbin/tpl":
                return page(r);
            default:
                return new MockResponse().setResponseCode(404).setBody("stand-in: no such path " + r.path);
        }
    }

    // ---------------------------------------------------------------- identity

    private MockResponse getGuid(SeenRequest r) throws JSONException {
        String sent = r.param("guid");
        String guid;
        String secret;
        synchronized (s) {
            // A guid sent back is kept, unless the request is a forced update (flag 5).
            if (GUID.matcher(sent).matches() && !sent.matches("0{32}") && !"5".equals(r.param("flag"))) {
                guid = sent;
            } else {
                guid = randomHex(16);
            }
            secret = s.guidSecrets.get(guid);
            if (secret == null) {
                secret = randomHex(16);
                s.guidSecrets.put(guid, secret);
            }
        }
        return ok(new JSONObject().put("guid", guid).put("guid_secret", secret)
                .put("genera_time", s.serverTimeSec()));
    }

    private MockResponse heartBeat(SeenRequest r) throws JSONException {
        boolean known;
        synchronized (s) {
            known = s.guidSecrets.containsKey(r.param("guid"));
        }
        return ok(new JSONObject().put("is_need_to_change_guid", known ? 0 : 1).put("time_interval", 7200));
    }

    /**
     * get_tv_devid and check_tv_devid: top-level ret and ids (GetTvDevIdRequest.parse), issued once
     * per android_id (an empty one included); update_flag 1 unless the ids sent are the current ones.
     */
    private MockResponse tvDevId(SeenRequest r) throws JSONException {
        String androidId = r.param("android_id");
        DevIds ids;
        synchronized (s) {
            ids = s.devIds.get(androidId);
            if (ids == null) {
                ids = new DevIds(randomHex(16), randomHex(16), "1");
                s.devIds.put(androidId, ids);
            }
        }
        boolean current = ids.appDevId.equals(r.param("app_devid"))
                && ids.commDevId.equals(r.param("comm_devid"))
                && ids.commDevIdSeq.equals(r.param("comm_devid_seq"));
        return json(new JSONObject().put("ret", 0).put("err_msg", "")
                .put("app_devid", ids.appDevId).put("comm_devid", ids.commDevId)
                .put("comm_devid_seq", ids.commDevIdSeq).put("update_flag", current ? 0 : 1)
                .put("heart_interval_sec", 14400));
    }

    // ---------------------------------------------------------------- tickets

    private MockResponse tvsKey(SeenRequest r) throws JSONException {
        String guid = r.param("guid");
        String secret;
        synchronized (s) {
            secret = s.guidSecrets.get(guid);
        }
        return issueKey(r, secret == null ? new String[0] : new String[]{secret}, guid, "expires", false);
    }

    /**
     * The account is found by vuid and must hold the access_token sent. LanmeVan hands the
     * interface's openid argument on as the vtoken key, so the ticket is opened with the
     * account's vtoken key or, failing that, its openid.
     */
    private MockResponse sessKey(SeenRequest r) throws JSONException {
        Account account = null;
        synchronized (s) {
            for (Account a : s.accounts) {
                if (String.valueOf(a.vuid).equals(r.param("vuid")) && a.accessToken.equals(r.param("access_token"))) {
                    account = a;
                }
            }
        }
        return issueKey(r, account == null ? new String[0] : new String[]{account.vtokenKey, account.openid},
                account == null ? "" : String.valueOf(account.vuid), "expire_in", true);
    }

    /**
     * Opens the ticket with the first secret that gives "random|sys_time"; refuses (ret non-zero,
     * data.sys_time = server clock) when none does, on a test's refuseNextTickets, or when
     * sys_time is 0 or more than MAX_CLOCK_SKEW_SEC off; else issues a key as
     * ticket_server = hex(xor(key, random + suffix)).
     */
    private MockResponse issueKey(SeenRequest r, String[] secrets, String suffix, String lifetimeName,
            boolean virtual) throws JSONException {
        Matcher plain = null;
        for (String secret : secrets) {
            Matcher m = TICKET_PLAIN.matcher(xorText(unhex(r.param("ticket_client")), secret));
            if (!secret.isEmpty() && m.matches()) {
                plain = m;
                break;
            }
        }
        long now = s.serverTimeSec();
        String random = plain == null ? "" : plain.group(1);
        long sysTime = plain == null ? 0 : Long.parseLong(plain.group(2));
        String outcome;
        String key = "";
        String ticketServer = "";
        synchronized (s) {
            if (plain == null || s.refuseTickets > 0 || sysTime == 0
                    || Math.abs(sysTime - now) > StandInServer.MAX_CLOCK_SKEW_SEC) {
                if (plain != null && s.refuseTickets > 0) {
                    s.refuseTickets--;
                }
                outcome = TicketAttempt.REFUSED;
            } else if (s.emptyTickets > 0) {
                s.emptyTickets--;
                outcome = TicketAttempt.EMPTY;
            } else {
                outcome = TicketAttempt.ISSUED;
                key = randomHex(16);
                (virtual ? s.sessKeys : s.tvsKeys).add(key);
                ticketServer = hex(xor(key.getBytes(StandardCharsets.ISO_8859_1), random + suffix));
            }
            s.ticketAttempts.add(new TicketAttempt(r.path, random, sysTime, outcome, now, key));
        }
        if (TicketAttempt.REFUSED.equals(outcome)) {
            return json(new JSONObject()
                    .put("result", new JSONObject().put("ret", RET_TICKET_REFUSED).put("msg", "ticket refused"))
                    .put("data", new JSONObject().put("sys_time", now)));
        }
        return ok(new JSONObject().put("ticket_server", ticketServer)
                .put(lifetimeName, StandInServer.KEY_LIFETIME_SEC).put("sys_time", now));
    }

    // ---------------------------------------------------------------- config and device info

    /** data holds the values of the cfg_names asked for (joined by "+"), as strings. */
    private MockResponse config(SeenRequest r) throws JSONException {
        JSONObject data = new JSONObject();
        synchronized (s) {
            for (String name : r.param("cfg_names").split("[+ ,]")) {
                if (s.config.containsKey(name)) {
                    data.put(name, s.config.get(name));
                }
            }
        }
        if ("1".equals(r.param("need_server_time"))) {
            data.put("server_time", s.serverTimeSec());
        }
        if ("1".equals(r.param("need_client_ip"))) {
            data.put("client_ip", s.data.optString("client_ip"));
        }
        return ok(data);
    }

    private MockResponse sysInfo(SeenRequest r) throws JSONException {
        String clientIp = s.data.optString("client_ip");
        JSONObject data = new JSONObject().put("server_time", s.serverTimeSec()).put("client_ip", clientIp);
        if ("1".equals(r.param("ipdetail"))) {
            data.put("ipdetail", ipDetail(clientIp));
        }
        if (!r.param("extraipdetail").isEmpty()) {
            data.put("extraipdetail", ipDetail(r.param("extraipdetail")));
        }
        return ok(data);
    }

    /** The ip's entry of the data file's ip_detail table; an unknown ip gets empty location fields. */
    private JSONObject ipDetail(String ip) throws JSONException {
        JSONObject known = s.data.optJSONObject("ip_detail").optJSONObject(ip);
        JSONObject detail = new JSONObject(known == null ? "{}" : known.toString());
        for (String field : new String[]{"backbone", "country", "province", "city", "town"}) {
            detail.put(field, detail.optString(field));
        }
        return detail.put("ip", ip);
    }

    // ---------------------------------------------------------------- video rights

    /**
     * cid_vip and playable: the access_token must be an account's; the item comes from the
     * catalogue (vod_type 0 by cid, else vid; 1 by pid). playable also names the user (user_type
     * 0 by vuid, 1 by open_openid + open_accesstoken) and answers playable 0 for VIP items unless
     * a test made that user VIP.
     */
    private MockResponse videoRight(SeenRequest r) throws JSONException {
        if (accountByToken(r.param("access_token")) == null) {
            return fail(1002, "access_token invalid");
        }
        Item item = null;
        for (Item i : s.catalogue) {
            boolean match = "1".equals(r.param("vod_type")) ? !i.pid.isEmpty() && i.pid.equals(r.param("pid"))
                    : !r.param("cid").isEmpty() ? i.cid.equals(r.param("cid"))
                    : !i.vid.isEmpty() && i.vid.equals(r.param("vid"));
            if (match) {
                item = i;
                break;
            }
        }
        if (item == null) {
            return fail(1003, "unknown video");
        }
        JSONObject data = new JSONObject().put("cid", item.cid).put("vid", item.vid).put("pid", item.pid)
                .put("title", item.title).put("need_vip", item.needVip ? 1 : 0).put("vip_bids", bids(item));
        if (r.path.endsWith("/playable")) {
            Account user = null;
            synchronized (s) {
                for (Account a : s.accounts) {
                    boolean match = "1".equals(r.param("user_type"))
                            ? a.openid.equals(r.param("open_openid")) && a.accessToken.equals(r.param("open_accesstoken"))
                            : String.valueOf(a.vuid).equals(r.param("vuid"));
                    if (match) {
                        user = a;
                    }
                }
            }
            if (user == null) {
                return fail(1004, "unknown user");
            }
            boolean vip = isVip(user);
            data.put("user_vip", vip ? 1 : 0).put("playable", !item.needVip || vip ? 1 : 0);
        }
        return ok(data);
    }

    private MockResponse cidBids(SeenRequest r) throws JSONException {
        for (Item i : s.catalogue) {
            if (!i.cid.isEmpty() && i.cid.equals(r.param("cid"))) {
                return json(new JSONObject().put("ret", 0).put("msg", "ok").put("cid", i.cid)
                        .put("need_bids", bids(i)));
            }
        }
        return json(new JSONObject().put("ret", 1).put("msg", "unknown cid"));
    }

    // ---------------------------------------------------------------- login and pay

    private MockResponse loginState(SeenRequest r) throws JSONException {
        Account a = accountBySession(r);
        if (a == null) {
            return notLogin();
        }
        return ok(new JSONObject().put("vuserid", a.vuserid).put("is_expired", 0));
    }

    /** Issues a new access_token and vusession for the cookie's session; the old session ends. */
    private MockResponse authRefresh(SeenRequest r) throws JSONException {
        Account a = accountBySession(r);
        if (a == null) {
            return notLogin();
        }
        synchronized (s) {
            s.liveSessions.remove(a.vusession);
            a.accessToken = "at-" + a.ktLogin + "-" + a.vuid + "-" + randomHex(2);
            a.vusession = "vus-" + a.ktLogin + "-" + a.vuid + "-" + randomHex(2);
            s.liveSessions.add(a.vusession);
        }
        return ok(new JSONObject().put("access_token", a.accessToken).put("vuserid", a.vuserid)
                .put("vusession", a.vusession));
    }

    /**
     * vip_info and the voucher/record/coupon queries: a known account gets its VIP state, or the
     * total of its list in the data file and the items from the request's offset on.
     */
    private MockResponse payQuery(SeenRequest r) throws JSONException {
        Account a = accountBySession(r);
        if (a == null && !r.param("accesstoken").isEmpty()) {
            a = accountByToken(r.param("accesstoken"));
        }
        if (a == null) {
            return notLogin();
        }
        JSONObject data = new JSONObject().put("vuserid", a.vuserid);
        if (r.path.endsWith("/vip_info")) {
            boolean vip = isVip(a);
            JSONArray infos = new JSONArray();
            if (vip) {
                infos.put(new JSONObject().put("vip_bid", 3).put("is_vip", 1).put("end", "2099-12-31 23:59:59"));
            }
            data.put("is_vip", vip ? 1 : 0).put("vip_infos", infos);
        } else {
            String key = r.path.endsWith("_voucher") ? "vouchers" : r.path.endsWith("_record") ? "records" : "coupons";
            JSONArray all = a.entry.optJSONArray(key);
            all = all == null ? new JSONArray() : all;
            String offset = r.param("offset");
            JSONArray list = new JSONArray();
            for (int i = offset.matches("\\d{1,9}") ? Integer.parseInt(offset) : 0; i < all.length(); i++) {
                list.put(all.get(i));
            }
            data.put("offset", offset).put("total", all.length()).put("list", list);
        }
        return ok(data);
    }

    // ---------------------------------------------------------------- logs, dns, pages

    private MockResponse logUpload(SeenRequest r) throws JSONException {
        synchronized (s) {
            if (s.failUploads > 0) {
                s.failUploads--;
                return fail(1, "upload refused");
            }
        }
        String type = r.headers.get("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return fail(2, "not multipart");
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 maps bytes 1:1, so offsets in the text are offsets in the body.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"source\"")) {
                continue;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            synchronized (s) {
                s.uploads.add(new Upload(r.path, r.url, name.find() ? name.group(1) : "",
                        content.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return ok(null);
        }
        return fail(3, "no source part");
    }

    /** "ip1;ip2,ttl" from the DNS table; an empty body for an unknown name. */
    private MockResponse dns(SeenRequest r) {
        JSONArray ips = s.data.optJSONObject("dns").optJSONArray(r.param("dn"));
        if (ips == null || ips.length() == 0) {
            return new MockResponse().setBody("");
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ips.length(); i++) {
            out.append(i == 0 ? "" : ";").append(ips.optString(i));
        }
        return new MockResponse().setHeader("Content-Type", "text/plain")
                .setBody(out.append(',').append(s.data.optInt("dns_ttl", 600)).toString());
    }

    private MockResponse page(SeenRequest r) {
        String page = r.param("page");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><title>stand-in " + page + "</title></head>"
                        + "<body><p>Stand-in page: proj=" + r.param("proj") + ", page=" + page
                        + "</p></body></html>");
    }

    // ---------------------------------------------------------------- helpers

    private Account accountBySession(SeenRequest r) {
        String session = r.cookie("vusession");
        synchronized (s) {
            if (!s.liveSessions.contains(session)) {
                return null;
            }
            for (Account a : s.accounts) {
                if (a.vusession.equals(session)) {
                    return a;
                }
            }
        }
        return null;
    }

    private Account accountByToken(String token) {
        synchronized (s) {
            for (Account a : s.accounts) {
                if (!token.isEmpty() && a.accessToken.equals(token)) {
                    return a;
                }
            }
        }
        return null;
    }

    private boolean isVip(Account a) {
        synchronized (s) {
            return s.vipUsers.contains(a.vuserid);
        }
    }

    private static JSONArray bids(Item item) {
        JSONArray bids = new JSONArray();
        for (int b : item.bids) {
            bids.put(b);
        }
        return bids;
    }

    /** {"result":{"ret":0,"msg":"ok"},"data":data} (no data when null). */
    private static MockResponse ok(JSONObject data) throws JSONException {
        JSONObject root = new JSONObject().put("result", new JSONObject().put("ret", 0).put("msg", "ok"));
        if (data != null) {
            root.put("data", data);
        }
        return json(root);
    }

    private static MockResponse fail(int ret, String msg) throws JSONException {
        return json(new JSONObject().put("result", new JSONObject().put("ret", ret).put("code", ret).put("msg", msg)));
    }

    private static MockResponse notLogin() throws JSONException {
        return json(new JSONObject().put("result", new JSONObject().put("ret", RET_NOT_LOGIN)
                .put("code", CODE_NOT_LOGIN).put("msg", "not logged in")));
    }

    private static MockResponse json(JSONObject o) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString());
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return out.toString();
    }

    /** Decodes lower- or upper-case hex; an empty array for odd length or a non-hex digit. */
    static byte[] unhex(String hex) {
        if (hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return new byte[0];
            }
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    /** xor(data, key), the key repeated over the data. */
    static byte[] xor(byte[] data, String key) {
        byte[] k = key.getBytes(StandardCharsets.ISO_8859_1);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (k.length == 0 ? 0 : k[i % k.length]));
        }
        return out;
    }

    private static String xorText(byte[] data, String key) {
        return new String(xor(data, key), StandardCharsets.ISO_8859_1);
    }
}
