/*
 * Drives the channel SDK flows end to end under Robolectric. Each test starts MainActivity and
 * plays the page's side by calling GameJSBridge methods, while QuickSdkAnswers plays the SDK's
 * side. Results are checked in the WebView's last URL or in log lines under fixed tags. ask() is
 * the main probe: it blanks the page, runs one action and extracts the argument of the window
 * callback the page was sent. MockWebServer answers the order query and the sensitive-word call
 * when a test points Constant.HOST or a setting at it.
 */
package com.velrario.p15web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.quickgamesdk.constant.Constant;
import com.quicksdk.QuickSDK;
import com.quicksdk.QuickSdkAnswers;
import com.quicksdk.entity.UserInfo;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.bridge.GameJSBridge;
import com.velrario.jxsdk.controller.JxGameData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;


/** The channel SDK jobs, each run from MainActivity with the page's calls made on GameJSBridge. */
public class ChannelSdkTest extends AppTestCase {
    /**
     * Serves only the responses a test enqueues; tests assert its request count to prove whether a
     * call went out at all.
     */
    private final MockWebServer mock = new MockWebServer();
    /**
     * Set by startGame(), so it is null in tests that never call it.
     */
    private GameJSBridge page;

    /**
     * Constant.HOST is static, so the pay test's redirect to the mock server would otherwise carry
     * into later tests; it is reset to empty once the server is closed.
     */
    @After
    public void stopMock() throws Exception {
        mock.shutdown();
        Constant.HOST = "";
    }

    // init → login → the user to the page; login again on cancel, failure and the button
    @Test
    public void startLogsInAndSendsUserToPageAfterFirstLoad() throws Exception {
        startGame();
        // JxAppStartup must not reach the page before firstLoad; a logged-in user alone does not
        // send it.
        assertFalse(webUrl().contains("JxAppStartup"));
        // The startup JSON's uid is the account field of the logged-in user, and its token must be
        // non-empty.
        JSONObject user = new JSONObject(ask(page::firstLoad, "JxAppStartup"));
        assertEquals("android", user.getString("platform"));
        assertFalse(user.getString("token").isEmpty());
        assertEquals(user.getString("uid"), VelrarioSDK.ins().third.loginUser.getString("account"));

        // Startup has already logged in once, so later counts are taken relative to this baseline.
        int logins = count("QuickSDKStub", "login ->");
        // A cancelled login and a failed login each start a new login, giving two more.
        QuickSdkAnswers.login().onCancel();
        QuickSdkAnswers.login().onFailed("no net", "t");
        idle();
        assertEquals(logins + 2, count("QuickSDKStub", "login ->"));
        // Two clicks in a row are expected to add only a single login, taking the total to logins
        // + 3.
        View button = activity.findViewById(R.id.loginBtn);
        button.performClick();
        button.performClick();
        idle();
        assertEquals(logins + 3, count("QuickSDKStub", "login ->"));
    }

    @Test
    public void emptyProductKeyTipsAndDoesNotInit() {
        // An empty QUICK_PRODUCT_KEY must stop init before QuickSDK is called: a toast names the
        // empty ProductCode and no "init productCode" line is logged.
        setting("QUICK_PRODUCT_KEY", "");
        launch();
        agree();
        assertTrue(pump(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ProductCode 为空")));
        assertEquals(0, count("QuickSDKStub", "init productCode"));
    }

    @Test
    public void initFailureShowsDialogThatExits() {
        launch();
        agree();
        // The failure answer is sent only after init success has been logged, so the dialog comes
        // from an SDK that had already started.
        assertTrue(pump(() -> count("QuickSDKStub", "InitNotifier.onSuccess") > 0));
        QuickSdkAnswers.initFailed();
        idle();
        AlertDialog dialog = latestAlert();
        assertEquals("启动失败", shadowOf(dialog).getTitle().toString());
        // The positive button of the 启动失败 dialog must finish MainActivity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // pay, the unpaid answer, a paid answer and the order poll
    @Test
    public void payBuildsOneOrderAndPollsAfterPaidAnswer() throws Exception {
        startGame();
        // Before any payment, the pay request answers setGamePayBack with false. The amount 648
        // becomes 6.48 in the order, so amounts arrive in cents.
        assertEquals("false", ask(() -> page.askPay("{\"cpsid\":\"s9\",\"serverId\":\"s1\",\"productId\":\"p1\",\"amount\":648,"
                + "\"roleID\":\"r1\",\"ext\":\"h5-1\",\"count\":1,\"roleVipLevel\":\"v5\",\"vipLevel\":3,\"wssDomain\":\"pay.test\"}"),
                "setGamePayBack"));
        assertEquals(1, count("QuickSDKStub", "pay OrderInfo"));
        String pay = lastLog("QuickSDKStub", "pay OrderInfo");
        for (String part : new String[]{"amount=6.48", "price=6.48", "extrasParams=h5-1", "goodsID=p1",
                "callbackUrl=https://pay.test/api/pay/mzfapk", "serverID=s9", "vipLevel=v5", "gameRoleID=r1"}) {
            assertTrue(part + " in " + pay, pay.contains(part));
        }
        // Placing the order also logs the OceanPay cancel-query step.
        assertTrue(count("OceanPay", "STEP=cancelQuery") > 0);

        // The reply to the order query; its currencyAmount of 6 is the amount the purchase event
        // reports below.
        mock.enqueue(json("{\"status\":true,\"data\":{\"isSuccess\":true,\"currencyAmount\":6,\"orderNo\":\"sdk-1\"}}"));
        // Sends the order query to the mock server; stopMock resets it.
        Constant.HOST = mock.url("/").toString();
        // A paid answer gives the page true and makes one query by the SDK order number sdk-1.
        assertEquals("true", ask(() -> QuickSdkAnswers.paid("sdk-1", "cp-1"), "setGamePayBack"));
        assertEquals("/webapi/queryOrderByOrderNo?orderNo=sdk-1", mock.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertTrue(pump(() -> count("BDConvertStub", "onEventPurchase") == 1));
        assertTrue(lastLog("BDConvertStub", "onEventPurchase").contains("amount=6"));
        // the same order paid again is neither asked for nor reported again
        assertEquals("true", ask(() -> QuickSdkAnswers.paid("sdk-1", "cp-1"), "setGamePayBack"));
        // Leaves time for any second query to reach the mock server before counting.
        Thread.sleep(300);
        assertEquals(1, mock.getRequestCount());
        assertEquals(1, count("BDConvertStub", "onEventPurchase"));
    }

    // rewarded ad
    @Test
    public void rewardedAdAnswersPageAndWaitsForResume() throws Exception {
        startGame();
        // A shown rewarded ad answers with the posId as adID, success 1, code 0 and a non-empty
        // transId.
        JSONObject back = new JSONObject(ask(() -> page.showAd("{\"posId\":\"pos-1\"}"), "setGameAdBack"));
        assertEquals("pos-1", back.getString("adID"));
        assertEquals(1, back.getInt("success"));
        assertEquals(0, back.getInt("code"));
        assertFalse(back.getString("transId").isEmpty());

        // With no posId in the call and an empty RewardAdPosId setting, the answer is code -1 with
        // success 0.
        setting("RewardAdPosId", "");
        back = new JSONObject(ask(() -> page.showAd(""), "setGameAdBack"));
        assertEquals(-1, back.getInt("code"));
        assertEquals(0, back.getInt("success"));

        // A bare string rather than JSON is taken as the posId (see adID pos-2 below). The reward
        // arrives while the activity is paused; GDTStub has logged two rewards, yet the page gets
        // nothing until resume.
        page.showAd("pos-2");
        new Instrumentation().callActivityOnPause(activity);
        idle();
        assertEquals(2, count("GDTStub", "onReward"));
        assertFalse(webUrl().contains("pos-2"));
        // Resuming the activity delivers the answer that was held back during the pause.
        back = new JSONObject(ask(() -> new Instrumentation().callActivityOnResume(activity), "setGameAdBack"));
        assertEquals("pos-2", back.getString("adID"));
    }

    // sensitive words through the stub server's signed service
    @Test
    public void sensitiveWordsComeBackFromSignedService() throws Exception {
        startGame();
        // Each flagged word is masked with one asterisk per character: 敏感词 gives *** and badword
        // gives *******. The answer also has is_illegal true, code 1 and api_code 0.
        JSONObject back = sensitive("{\"callbackId\":\"c7\",\"text\":\"这是敏感词和badword\"}");
        assertEquals("c7", back.getString("callbackId"));
        assertEquals(0, back.getInt("api_code"));
        assertEquals(1, back.getInt("code"));
        assertTrue(back.getBoolean("is_illegal"));
        assertEquals("这是***和*******", back.getString("replace_text"));

        // Unparseable input answers api_code -1002 with an empty callbackId, since none could be
        // read.
        back = sensitive("not json");
        assertEquals(-1002, back.getInt("api_code"));
        assertEquals("", back.getString("callbackId"));

        // A 500 from the word service answers api_code -1003 and returns the text unchanged.
        mock.enqueue(new MockResponse().setResponseCode(500));
        setting("SENSITIVE_ApiUrl", mock.url("/sw").toString());
        back = sensitive("{\"callbackId\":\"c8\",\"text\":\"hi\"}");
        assertEquals(-1003, back.getInt("api_code"));
        assertEquals("hi", back.getString("replace_text"));

        // A blank AppKey answers -1001 before any request is made: the mock server still holds
        // only the request from the 500 case.
        setting("SENSITIVE_AppKey", " ");
        back = sensitive("{\"callbackId\":\"c9\",\"text\":\"hi\"}");
        assertEquals(-1001, back.getInt("api_code"));
        assertEquals("c9", back.getString("callbackId"));
        assertEquals(1, mock.getRequestCount());
    }

    // role reports to the channel, enterGame, recharge total, events
    @Test
    public void reportsReachChannelAndEvents() throws Exception {
        startGame();
        // roleCreateTime is sent in seconds.
        long now = System.currentTimeMillis() / 1000;
        // createRole reaches the channel with isCreateRole=true; levelUp reaches it with false and
        // the new level.
        page.uploadRoleInfo("{\"type\":\"report\",\"eventName\":\"createRole\",\"roleId\":\"345\",\"roleCreateTime\":\"" + now + "\"}");
        assertTrue(lastLog("QuickSDKStub", "setGameRoleInfo").contains("isCreateRole=true"));
        page.uploadRoleInfo("{\"type\":\"report\",\"eventName\":\"levelUp\",\"level\":9,\"roleCreateTime\":\"" + now + "\"}");
        String levelUp = lastLog("QuickSDKStub", "setGameRoleInfo");
        assertTrue(levelUp, levelUp.contains("isCreateRole=false") && levelUp.contains("gameUserLevel=9"));
        // Other report events go to uploadNode with the event name followed by their JSON.
        page.uploadRoleInfo("{\"type\":\"report\",\"eventName\":\"finishTask\",\"task\":3}");
        assertTrue(lastLog("QuickSDKStub", "uploadNode").startsWith("uploadNode finishTask {"));

        // The uid from loginFinish becomes the ad's server-side verification userId, which is seen
        // on the next showAd.
        page.enterGame("{\"eventName\":\"loginFinish\",\"uid\":\"u42\",\"accountName\":\"acc\"}");
        page.showAd("pos-9");
        assertTrue(lastLog("GDTStub", "setServerSideVerificationOptions").contains("userId=u42"));
        // enterServer keeps the role in JxGameData's hero; its roleId, serverId and level feed the
        // event properties checked below.
        page.enterGame("{\"eventName\":\"enterServer\",\"serverId\":\"12\",\"roleId\":\"345\",\"roleName\":\"Ann\",\"level\":7}");
        assertEquals(345, JxGameData.getIns().hero.getInt("roleId"));
        assertEquals(12, JxGameData.getIns().hero.getInt("serverId"));
        page.enterGame("{\"eventName\":\"enterGame\",\"serverId\":\"12\",\"roleId\":\"345\",\"level\":7}");
        // Three setGameRoleInfo calls in all: createRole, levelUp and one from the
        // enterServer/enterGame pair.
        assertEquals(3, count("QuickSDKStub", "setGameRoleInfo"));
        // totalRecharge is in cents and is logged after integer division: 12999 / 100 = 129.
        page.upRechargeAmount("{\"totalRecharge\":12999}");
        assertTrue(lastLog("VelraRioLibMaster", "总充值金额").endsWith(": 129"));

        // role_check is expected on both /event/track and /event/report; once EventDebug is 1,
        // debug_check is expected on /event/debug.
        EventData.trackEvent("role_check");
        setting("EventDebug", "1");
        EventData.trackEvent("debug_check");
        assertTrue(pump(() -> event("/event/track", "role_check") != null && event("/event/report", "role_check") != null
                && event("/event/debug", "debug_check") != null));
        // sdk_init_success was reported before any role existed, so it carries no $role_id.
        // role_check carries the hero's role, server and level, with role and server as strings.
        assertFalse(event("/event/report", "sdk_init_success").contains("$role_id"));
        JSONObject report = new JSONObject(event("/event/report", "role_check"));
        JSONObject props = report.getJSONArray("data").getJSONObject(0).getJSONObject("properties");
        assertEquals("stub-event-key", report.getString("appKey"));
        assertEquals("345", props.getString("$role_id"));
        assertEquals("12", props.getString("$server_id"));
        assertEquals(7, props.getInt("$role_level"));

        // A logout report from the page first asks with a 提示 dialog.
        page.uploadRoleInfo("{\"type\":\"report\",\"eventName\":\"logout\"}");
        idle();
        assertEquals("提示", shadowOf(latestAlert()).getTitle().toString());
    }

    // logout from the SDK and from the page, switch account, errors, back key
    @Test
    public void logoutAndSwitchAccountGoBackToLogin() throws Exception {
        startGame();
        String firstToken = new JSONObject(ask(page::firstLoad, "JxAppStartup")).getString("token");
        int logins = count("QuickSDKStub", "login ->");
        // Blanking the page lets the reload after the SDK's logout show up as a new index__ URL.
        clearPage();
        // A logout from the SDK starts one new login and gives the page a fresh token.
        QuickSdkAnswers.logoutFromSdk();
        assertTrue(pump(() -> webUrl().contains("index__")));
        assertEquals(logins + 1, count("QuickSDKStub", "login ->"));
        assertNotEquals(firstToken, new JSONObject(ask(page::firstLoad, "JxAppStartup")).getString("token"));

        // A logout from the page also ends in exactly one more login.
        page.loginout();
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // bounded: a logout loop never idles
        }
        assertEquals(logins + 2, count("QuickSDKStub", "login ->"));

        clearPage();
        // A switched account reloads the page, and the next startup carries the new uid.
        QuickSdkAnswers.switchAccount().onSuccess(new UserInfo("u-2", "Bo", "t-2"));
        assertTrue(pump(() -> webUrl().contains("index__")));
        assertEquals("u-2", new JSONObject(ask(page::firstLoad, "JxAppStartup")).getString("uid"));

        // Page errors are logged once under VelraRioLibMaster with an h5-error prefix.
        page.uploadError("{\"msg\":\"boom\"}");
        assertEquals(1, count("VelraRioLibMaster", "h5-error: {\"msg\":\"boom\"}"));
        // Back asks with a 提示 dialog instead of leaving.
        activity.onBackPressed();
        idle();
        assertEquals("提示", shadowOf(latestAlert()).getTitle().toString());
    }

    // lifecycle to QuickSDK always, the rest to the proxy only after init
    @Test
    public void lifecyclePassesToSdkAndProxyAfterInit() {
        // setup() runs create, start and resume before the privacy agreement, so init has not run
        // in round 0.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        activity = ctl.get();
        idle();
        // Round 0 runs before init and round 1 after it, so onRestart, onNewIntent and
        // onActivityResult reach the stub 0 times and then once. onStart, onResume, onPause and
        // onStop pass in both rounds: setup, two rounds and the final pause and stop give 3 each.
        for (int round = 0; round < 2; round++) {
            ctl.pause().stop().restart().resume().newIntent(new Intent("x"));
            shadowOf(activity).callOnActivityResult(7, 0, null);
            activity.onRequestPermissionsResult(3, new String[0], new int[0]);
            assertEquals(round, count("QuickSDKStub", "onRestart"));
            assertEquals(round, count("QuickSDKStub", "onNewIntent"));
            assertEquals(round, count("QuickSDKStub", "onActivityResult requestCode=7"));
            if (round == 0) latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // privacy: init runs
            idle();
        }
        ctl.pause().stop().destroy();
        for (String call : new String[]{"onStart", "onResume", "onPause", "onStop"}) {
            assertEquals(call, 3, count("QuickSDKStub", call));
        }
        assertEquals(1, count("QuickSDKStub", "onDestroy"));
    }

    // ---- helpers ----

    /** Starts the app to the game page with the stand-in's user logged in. */
    private void startGame() {
        launch();
        agree();
        // index__ in the URL marks the game page.
        assertTrue(pump(() -> webUrl() != null && webUrl().contains("index__")));
        // Made after the game page loads, so its calls act on an SDK that has finished init and
        // login.
        page = new GameJSBridge();
    }

    /** Confirms the SDK's own agreement page when it shows. */
    private void agree() {
        // The agreement page may not show, so the wait ends on either the button or a loaded URL,
        // and the button is clicked only if present.
        int id = com.velrario.jxsdk.R.id.btn_agree_confirm;
        pump(() -> activity.findViewById(id) != null || webUrl() != null);
        if (activity.findViewById(id) != null) activity.findViewById(id).performClick();
    }

    /**
     * Sends json to checkSensitiveWord and parses the setSensitiveWordBack answer.
     */
    private JSONObject sensitive(String json) throws Exception {
        return new JSONObject(ask(() -> page.checkSensitiveWord(json), "setSensitiveWordBack"));
    }

    /** Marks the page so the next call to it can be told from the last one. */
    private static void clearPage() {
        // Loading about:blank changes webUrl(), so a later match on a callback name can only come
        // from a new call.
        VelrarioSDK.ins().gameController.getWebView().loadUrl("about:blank");
    }

    /** Runs action, then gives the argument of the window.fn(...) the page got (JSON.parse's text unwrapped). */
    static String ask(Runnable action, String fn) {
        // Blanking first means the wait below can only be met by a call this action caused, not
        // one left from earlier.
        clearPage();
        action.run();
        String call = "window." + fn + "(";
        assertTrue(fn, pump(() -> webUrl().contains(call)));
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(webUrl());
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        String s = m.appendTail(sb).toString();
        // Keeps the text after window.fn( and drops the final ). For window.setGamePayBack(false)
        // this gives false. For window.JxAppStartup(JSON.parse("{...}")) it gives
        // JSON.parse("{...}"), and the next line strips the 12-character prefix JSON.parse(" and
        // the trailing ") to leave {...}.
        s = s.substring(s.indexOf(call) + call.length(), s.length() - 1);
        return s.startsWith("JSON.parse(\"") ? s.substring(12, s.length() - 2) : s;
    }

    /** The first body the stub server got on path that mentions name, or null */
    static String event(String path, String name) {
        // The list's lock is held while it is read, since the list is shared with whatever records
        // the requests.
        List<String> events = server.events;
        synchronized (events) {
            // Entries are "path body". The space in the prefix stops /event/track from matching a
            // longer path, and the body is whatever follows it.
            return events.stream().filter(e -> e.startsWith(path + " ") && e.contains(name))
                    .map(e -> e.substring(path.length() + 1)).findFirst().orElse(null);
        }
    }

    /**
     * The number of log lines under tag whose message contains part, or 0 when none does.
     */
    static int count(String tag, String part) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(part)).count();
    }

    /**
     * Returns the last matching message, or an empty string when none matches, so callers can use
     * contains on it directly.
     */
    static String lastLog(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(part))
                .reduce((a, b) -> b).map(l -> l.msg).orElse("");
    }

    /**
     * The order-query reply, sent with a JSON content type.
     */
    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
