/*
 * Runs the VIP-info, voucher, single-record, coupon and cid-bid queries against the kit's server.
 * The ask and bids helpers turn each asynchronous listener into a blocking call with a ten-second
 * limit. Without an account, the info and pay queries fail with fixed codes. With a qq account
 * set, they return ret 0 and the counts held for that account. Bids are checked for a known cid
 * and for an unknown one.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** VIP info, the pay queries and the cid's bids, with and without an account. */
@RunWith(RobolectricTestRunner.class)
public class VipchargeQueriesTest {
    private final AccountTestKit kit = new AccountTestKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    /**
     * One call on VipchargeInterface that answers through OnGetInfoListener, so ask can run every
     * query the same way.
     */
    private interface Query {
        void run(VipchargeInterface vip, VipchargeInterface.OnGetInfoListener l);
    }

    /** The answer's text, or "err:<code>". */
    private static String ask(Query q) throws Exception {
        // Completed exactly once, by whichever callback fires first.
        CompletableFuture<String> f = new CompletableFuture<>();
        q.run(AccountTestKit.vip(), new VipchargeInterface.OnGetInfoListener() {
            @Override
            public void OnGetInfoRsp(String content) {
                f.complete(content);
            }

            @Override
            public void OnGetInfoErr(int code) {
                f.complete("err:" + code);
            }
        });
        // Throws TimeoutException if neither callback runs within ten seconds.
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Yields the int[] on success or the boxed Integer code on failure; callers tell them apart by
     * type.
     */
    private static Object bids(String cid) throws Exception {
        CompletableFuture<Object> f = new CompletableFuture<>();
        AccountTestKit.vip().getOttIdByCid(cid, new VipchargeInterface.OnVideoOttIdListener() {
            @Override
            public void OnVideoOttIdGetSuccess(int[] bids) {
                f.complete(bids);
            }

            @Override
            public void OnVideoOttIdGetFail(int code) {
                f.complete(code);
            }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void queriesAnswerForHeldAccountAndRefuseWithout() throws Exception {
        kit.start();
        // Voucher and coupon pass no parameters; the single-record query asks from offset 1.
        Query[] pay = {
                (v, l) -> v.queryVoucherInfo(null, l),
                (v, l) -> v.querySingleRecordInfo(Collections.singletonMap("offset", "1"), l),
                (v, l) -> v.queryCouponInfo(null, l)};
        // With no account set, VIP info fails with 125 and every pay query with 301.
        assertEquals("err:125", ask((v, l) -> v.getVipChargeInfo(l)));
        for (Query q : pay) {
            assertEquals("err:301", ask(q));
        }

        AccountTestKit.vip().setAccountInfo(kit.account("qq"));
        JSONObject info = new JSONObject(ask((v, l) -> v.getVipChargeInfo(l)));
        assertEquals(0, info.getJSONObject("result").getInt("ret"));
        assertEquals(0, info.getJSONObject("data").getInt("is_vip"));
        // the qq account holds 1 voucher, 2 records (asked from offset 1) and 1 coupon
        int[][] totalAndListed = {{1, 1}, {2, 1}, {1, 1}};
        for (int i = 0; i < pay.length; i++) {
            JSONObject rsp = new JSONObject(ask(pay[i]));
            assertEquals(0, rsp.getJSONObject("result").getInt("ret"));
            assertEquals(totalAndListed[i][0], rsp.getJSONObject("data").getInt("total"));
            assertEquals(totalAndListed[i][1], rsp.getJSONObject("data").getJSONArray("list").length());
        }
        // The offset map entry reaches the server as a request parameter.
        assertEquals("1", kit.server.requests("/i-tvbin/pay/vip_query_single_record").get(0).param("offset"));

        StandInServer.Item item = kit.server.item(true);
        assertArrayEquals(item.bids, (int[]) bids(item.cid));
        // The int 123 is boxed to Integer, matching the Integer code OnVideoOttIdGetFail completes
        // the future with.
        assertEquals(123, bids("no-such-cid"));
    }
}
