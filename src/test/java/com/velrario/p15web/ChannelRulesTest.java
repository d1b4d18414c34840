/*
 * Checks channel-facing rules through logs and a local MockWebServer. It covers how startPay
 * builds its order, how showAd picks the ad slot, how sensitive-word requests are signed or
 * rejected, and how the post-payment order poll reads answers and reports each purchase once.
 * After each test the mock server is shut down and Constant.HOST is cleared, so later tests do not
 * reach it.
 */
package com.velrario.p15web;

import static com.velrario.p15web.ChannelSdkTest.count;
import static com.velrario.p15web.ChannelSdkTest.json;
import static com.velrario.p15web.ChannelSdkTest.lastLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quickgamesdk.constant.Constant;
import com.velrario.jxsdk.bridge.GameJSBridge;
import com.velrario.p15web.sensitive.SensitiveWordApi;
import com.velrario.p15web.sensitive.SensitiveWordRequest;
import com.velrario.p15web.sensitive.SensitiveWordResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import velrario.game.OceanPayOrderQuery;

/** The rules the channel jobs rest on: startPay's fields, the ad slot, the sensitive-word sign, the order poll. */
public class ChannelRulesTest extends AppTestCase {
    private final MockWebServer mock = new MockWebServer();

    @After
    public void stopMock() throws Exception {
        mock.shutdown();
        Constant.HOST = "";
    }

    @Test
    public void startPayFallsBackToServerIdVipLevelAndNoCallback() {
        QuickSDKProxy proxy = new QuickSDKProxy();
        // An empty cpsid falls back to serverId, amount 600 appears as amount=6.0 and count 1.9 as
        // count=1, and no callbackUrl is sent.
        proxy.startPay("{\"cpsid\":\"\",\"serverId\":\"s1\",\"vipLevel\":4,\"amount\":600,\"count\":1.9}");
        String pay = lastLog("QuickSDKStub", "pay OrderInfo");
        for (String part : new String[]{"serverID=s1", "vipLevel=4", "amount=6.0", "count=1", "gameBalance=1"}) {
            assertTrue(part + " in " + pay, pay.contains(part));
        }
        assertFalse(pay.contains("callbackUrl"));
        assertTrue(pay, pay.matches("pay OrderInfo\\{cpOrderID=\\d{13,16}, .*"));
        // With only productId given, the missing amount, vipLevel and serverId come out as 0.0, 0
        // and an empty serverID.
        proxy.startPay("{\"productId\":\"p2\"}");
        pay = lastLog("QuickSDKStub", "pay OrderInfo");
        assertTrue(pay, pay.contains("amount=0.0") && pay.contains("vipLevel=0") && pay.contains("serverID=,"));
    }

    @Test
    public void adSlotComesFromTextJsonKeysOrSetting() {
        launch();
        GameJSBridge page = new GameJSBridge();
        // Plain text is trimmed and used as the slot. JSON keys are tried in the order posId,
        // adId, id. JSON without those keys, broken JSON and null all fall back to the configured
        // default slot.
        String[][] cases = {
                {"  p7 ", "p7"},
                {"{\"posId\":\"a1\",\"adId\":\"a2\",\"id\":\"a3\"}", "a1"},
                {"{\"adId\":\"a2\",\"id\":\"a3\"}", "a2"},
                {"{\"id\":\"a3\"}", "a3"},
                {"{\"userId\":\"me\"}", "stub-reward-pos"},
                {"{bad", "stub-reward-pos"},
                {null, "stub-reward-pos"},
        };
        for (String[] c : cases) {
            page.showAd(c[0]);
            assertEquals(c[0], "new RewardVideoAD posId=" + c[1], lastLog("GDTStub", "new RewardVideoAD"));
        }
    }

    @Test
    public void sensitiveRequestIsSignedWithBodyClientAndKey() throws Exception {
        mock.enqueue(json("{\"code\":0}"));
        // The URL has surrounding spaces and trailing slashes, yet the recorded path is
        // /sw/text/replace, so the code must trim both before appending the route.
        setting("SENSITIVE_ApiUrl", " " + mock.url("/sw") + "// ");
        SensitiveWordResult[] got = new SensitiveWordResult[1];
        SensitiveWordApi.replace(new SensitiveWordRequest().setText("abc").setRoleLv(9).setUserId("u"), r -> got[0] = r);
        RecordedRequest req = mock.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/sw/text/replace", req.getPath());
        String body = req.getBody().readUtf8();
        String client = req.getHeader("Client");
        // Authorization must equal the MD5 of the body text, the Client header and the key, joined
        // in that order.
        assertEquals(md5(body + client + "stub-sensitive-key"), req.getHeader("Authorization"));
        // Client is Base64 of a JSON object holding the app id, the os and a Unix timestamp in
        // seconds, which may differ from now by under 60 s.
        JSONObject c = new JSONObject(new String(Base64.getDecoder().decode(client), StandardCharsets.UTF_8));
        assertEquals(1001, c.getInt("app_parent_id"));
        assertEquals(2, c.getInt("os"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - c.getLong("timestamp")) < 60);
        JSONObject sent = new JSONObject(body);
        assertEquals("abc", sent.getString("text"));
        assertEquals("1", sent.getString("role_lv"));
        assertEquals("1", sent.getString("user_id"));
        assertTrue(pump(() -> got[0] != null && got[0].isSuccess()));

        // A non-numeric app parent id must fail with CODE_PARAM_ERROR before any request is sent,
        // as the unchanged request count of 1 confirms.
        setting("SENSITIVE_AppParentId", "x1");
        got[0] = null;
        SensitiveWordApi.replace(new SensitiveWordRequest().setText("abc"), r -> got[0] = r);
        assertTrue(pump(() -> got[0] != null));
        assertEquals(SensitiveWordApi.CODE_PARAM_ERROR, got[0].code);
        assertEquals(1, mock.getRequestCount());
    }

    @Test
    public void orderPollReadsStatusDataAndAmountOnce() throws Exception {
        // HOST ends in two slashes, yet the expected path below starts with a single /webapi, so
        // the request URL must not double the slash.
        Constant.HOST = mock.url("/") + "/";
        int purchases = count("BDConvertStub", "onEventPurchase");
        // "status":"1", data as text, amount from dealAmount rounded
        mock.enqueue(json("{\"status\":\"1\",\"data\":\"{\\\"isSuccess\\\":true,\\\"currencyAmount\\\":0,"
                + "\\\"dealAmount\\\":\\\"12.5\\\",\\\"orderNo\\\":\\\"rule-srv-a\\\"}\"}"));
        // dealAmount 12.5 with currencyAmount 0 is reported as amount=13, so the quoted dealAmount
        // is used and rounded.
        poll("rule-a", "onEventPurchase_done");
        assertTrue(lastLog("BDConvertStub", "onEventPurchase").contains("amount=13"));
        assertEquals("/webapi/queryOrderByOrderNo?orderNo=rule-a", mock.takeRequest().getPath());
        // "result":"TRUE", an amount rounding to 0 is not reported
        mock.enqueue(json("{\"result\":\"TRUE\",\"data\":{\"isSuccess\":true,\"currencyAmount\":0.4}}"));
        // currencyAmount 0.4 rounds to 0, so no purchase event is sent.
        poll("rule-b", "NO_REPORT reason=currencyAmount<=0");
        // another number for an order the server already reported
        mock.enqueue(json("{\"status\":true,\"data\":{\"isSuccess\":true,\"amount\":\"6\",\"orderNo\":\"rule-srv-a\"}}"));
        // Server order rule-srv-a was already reported for rule-a, so a different local order
        // carrying the same server order is skipped.
        poll("rule-c", "SKIP_DUP");
        // status false, unpaid and unusable data: three tries, then stop
        mock.enqueue(json("{\"status\":false}"));
        mock.enqueue(json("{\"status\":true,\"data\":{\"isSuccess\":false}}"));
        mock.enqueue(json("{\"status\":true,\"data\":\"oops\"}"));
        // Each bad answer counts as one try. After the third, the poll gives up with
        // reason=timeout_or_error, having used three requests.
        poll("rule-d", "reason=timeout_or_error");
        // a paid answer arriving after cancel is not reported
        mock.enqueue(json("{\"status\":true,\"data\":{\"isSuccess\":true,\"currencyAmount\":6}}").setBodyDelay(1, TimeUnit.SECONDS));
        OceanPayOrderQuery.startAfterPaySuccess("rule-e");
        // 7 requests in all: one each for rule-a, rule-b and rule-c, three for rule-d, and this
        // one for rule-e, whose answer is delayed 1 s.
        assertTrue(pump(() -> mock.getRequestCount() == 7)); // asked, answer still on its way
        OceanPayOrderQuery.cancel("cancel");
        assertTrue(pump(() -> count("OceanPay", "abortReport") > 0));
        // Across the whole test, only rule-a produced a purchase event.
        assertEquals(purchases + 1, count("BDConvertStub", "onEventPurchase"));
    }

    /**
     * Starts the poll for orderNo and waits up to 10 s for an OceanPay log line containing end.
     */
    private static void poll(String orderNo, String end) {
        OceanPayOrderQuery.startAfterPaySuccess(orderNo);
        assertTrue(end, pump(() -> count("OceanPay", end) > 0));
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // %032x on a positive BigInteger keeps leading zeros, giving the same 32-character
        // lowercase form as MyMD5Util.
        return String.format("%032x", new BigInteger(1, d));
    }
}
