package com.velrario.p15web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrario.jxsdk.JxJSInterface;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.bridge.GameJSBridge;
import com.velrario.jxsdk.controller.BaseController;
import com.velrario.jxsdk.controller.IThirdProxy;
import com.velrario.jxsdk.manager.JxSoundManager;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Remote game config, the game WebView and its jxApp bridges. */
public class GameWebTest extends AppTestCase {
    /**
     * The game host that every expected page URL starts with and that GameDoor is set to.
     */
    private static final String DOOR = "http://127.0.0.1:18080/";
    /**
     * Null unless a test calls configHost(), hence the check in stopConfigHost.
     */
    private MockWebServer cfg;
    /**
     * Filled by recordProxy() in call order, each entry written as "name [args]".
     */
    private final List<String> proxyCalls = new ArrayList<>();

    @After
    public void stopConfigHost() throws Exception {
        if (cfg != null) cfg.shutdown();
    }

    /** A config host on 127.0.0.1 that GameConfigUrl points at */
    private MockWebServer configHost() throws Exception {
        cfg = new MockWebServer();
        // Port 0 takes any free port, which is then written into GameConfigUrl; the client asks
        // for /cdn/cdnconfig_<digits>/android/config.json under it.
        cfg.start(InetAddress.getByName("127.0.0.1"), 0);
        setting("GameConfigUrl", "http://127.0.0.1:" + cfg.getPort() + "/cdn");
        return cfg;
    }

    private static MockResponse config(String json) {
        // Bodies are base64 of the UTF-8 JSON, the form the config client reads.
        return new MockResponse().setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** launch() and the SDK agreement page, as a new player */
    private void enter() {
        launch();
        // Fails unless the agreement button appears, so every test using it starts as a player who
        // has not agreed yet.
        assertTrue(pump(() -> activity.findViewById(R.id.btn_agree_confirm) != null));
        activity.findViewById(R.id.btn_agree_confirm).performClick();
    }

    private String enterGame() {
        enter();
        // The first non-null URL is the game door the config led to.
        assertTrue(pump(() -> webUrl() != null));
        return webUrl();
    }

    private static WebView web() {
        return VelrarioSDK.ins().gameController.getWebView();
    }

    private static Object jxApp() {
        // The object registered under the name jxApp; its class depends on BRIDGE_PROFILE.
        return shadowOf(web()).getJavascriptInterface("jxApp");
    }

    /** Runs action, then the main looper task by task; every URL the WebView loaded meanwhile */
    private static List<String> loads(Runnable action) {
        ShadowWebView sw = shadowOf(web());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Loading about:blank first makes the first URL the action loads count as a change.
        String last = "about:blank";
        web().loadUrl(last);
        List<String> urls = new ArrayList<>();
        action.run();
        // Checks the last-loaded URL before each task and stops once the looper is idle, after at
        // most 2000 tasks. Only changes are seen: the same URL loaded twice in a row is listed
        // once, and a URL replaced within one task is missed.
        for (int i = 0; i < 2000; i++) {
            String u = sw.getLastLoadedUrl();
            if (!u.equals(last)) urls.add(last = u);
            if (looper.isIdle()) break;
            looper.runOneTask();
        }
        return urls;
    }

    private static int logins() {
        // Counts only messages that start with "login ->".
        return (int) ShadowLog.getLogsForTag("QuickSDKStub").stream().filter(l -> l.msg.startsWith("login ->")).count();
    }

    private static String dialogText() {
        AlertDialog d = latestAlert();
        // Empty when no dialog is showing, so a dismissed dialog's text is not read again.
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** Puts a recorder in front of the QuickSDKProxy for the bridge's proxy events */
    private void recordProxy() {
        IThirdProxy real = VelrarioSDK.ins().third.proxy;
        // Wraps the live proxy. methodInvoke and startPay are recorded with their arguments, and
        // every call is passed on to the real proxy. It must run after the game is entered, once
        // third.proxy is set.
        VelrarioSDK.ins().third.proxy = (IThirdProxy) Proxy.newProxyInstance(IThirdProxy.class.getClassLoader(),
                new Class<?>[]{IThirdProxy.class}, (p, m, a) -> {
                    if (m.getName().equals("methodInvoke") || m.getName().equals("startPay")) {
                        proxyCalls.add(m.getName() + " " + Arrays.toString(a));
                    }
                    return m.invoke(real, a);
                });
    }

    /** MainActivity's start of the config manager, again, for one more config case */
    private static void startConfigAgain() throws Exception {
        // Dismissing the old dialog lets dialogText() see only a dialog shown by the new run.
        AlertDialog d = latestAlert();
        if (d != null) d.dismiss();
        set("com.velrario.p15web.RemoteConfigManager", "_ins", null);
        // Clearing _ins makes ins() build a new manager, which then runs its start again.
        RemoteConfigManager.ins().start();
        idle();
    }

    // ---- stub config host, release version, game page under mylayout ----
    @Test
    public void entersGameWithReleaseVersionFromConfigHost() {
        // Turns on the conch shim that is checked at page start below.
        setting("BRIDGE_CONCH_SHIM", "1");
        String url = enterGame();
        // Release 1.0.0 becomes 1_0_0 in the default door file name, followed by a v query
        // parameter.
        assertTrue(url, url.startsWith(DOOR + "index__1_0_0__android.html?v="));
        WebView web = web();
        // The WebView sits in mylayout, and the p15 GameJSBridge is registered as jxApp.
        assertSame(activity.findViewById(com.velrario.p15web.R.id.mylayout), web.getParent());
        assertTrue(jxApp() instanceof GameJSBridge);
        View bg = activity.findViewById(com.velrario.p15web.R.id.img_back);
        // The background image is still shown at 1.9 s and is hidden by 2.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, bg.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, bg.getVisibility());
        // conch shim at page start
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // Page start injects the conch shim script.
        assertEquals(GameBridgeAgent.getConchShimJs(), shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("javascript:if(window.JxAppOnGetVersion)window.JxAppOnGetVersion(\"1\\u002e0\\u002e0\")"),
                loads(((GameJSBridge) jxApp())::getVersion));
    }

    // ---- rules: review version, door template, config arriving after the login ----
    @Test
    public void reviewVersionAndTemplateWhenConfigComesAfterLogin() throws Exception {
        // The config reply is held until the latch opens, so login finishes first.
        CountDownLatch hold = new CountDownLatch(1);
        configHost().setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                hold.await(10, TimeUnit.SECONDS);
                // beta_apk_version equals the app's version name, 1.0.33 as recorded in
                // changedVersionNameClearsWebCacheOnce, and the page is expected to use review
                // 2.0.1 rather than release 2.0.0.
                return config("{\"beta_apk_version\":\"1.0.33\",\"version\":{\"release\":\"2.0.0\",\"review\":\"2.0.1\"}}");
            }
        });
        // {ver} becomes 2_0_1 and {plat} becomes android.
        setting("GAME_DOOR_FILE", "g_{ver}_{plat}.html");
        enter();
        assertTrue(pump(() -> VelrarioSDK.ins().third.loginUser != null && web() != null));
        idle();
        // A logged-in user alone must not load the page while the config is pending.
        assertNull(webUrl());
        hold.countDown();
        assertTrue(pump(() -> webUrl() != null));
        assertTrue(webUrl(), webUrl().startsWith(DOOR + "g_2_0_1_android.html?v="));
        assertTrue(cfg.takeRequest().getPath().matches("/cdn/cdnconfig_\\d+/android/config\\.json"));
        assertEquals(Arrays.asList("javascript:if(window.JxAppOnGetVersion)window.JxAppOnGetVersion(\"2\\u002e0\\u002e1\")"),
                loads(((GameJSBridge) jxApp())::getVersion));
    }

    @Test
    public void debugStaticDoorSkipsTheFetch() throws Exception {
        configHost();
        // With a static door set, no config request is made, and v is appended with & because the
        // URL already has a query.
        setting("DEBUG_STATIC_DOOR", DOOR + "index__1_0_0__android.html?p=1");
        String url = enterGame();
        assertTrue(url, url.startsWith(DOOR + "index__1_0_0__android.html?p=1&v="));
        assertEquals(0, cfg.getRequestCount());
    }

    // ---- rule: retry count; failures of any kind count ----
    @Test
    public void failingHostIsAskedThreeTimesThenDialog() throws Exception {
        // Three different failures: an HTTP 500, base64 text that is not JSON, and a body that is
        // not base64. Each one counts as an attempt.
        configHost().enqueue(new MockResponse().setResponseCode(500));
        cfg.enqueue(config("not json"));
        cfg.enqueue(new MockResponse().setBody("%%%"));
        // This reply would succeed but is never asked for: after three failed attempts the dialog
        // shows and gameDoor stays empty.
        cfg.enqueue(config("{\"version\":{\"release\":\"1.0.0\"}}"));
        launch();
        assertTrue(pump(() -> dialogText().contains("获取配置失败")));
        assertEquals(3, cfg.getRequestCount());
        assertEquals("", RemoteConfigManager.ins().gameDoor);
    }

    @Test
    public void missingSettingsOrVersionShowTheDialog() throws Exception {
        // With no config URL the dialog shows at once, without waiting.
        setting("GameConfigUrl", "");
        launch();
        assertTrue(dialogText().contains("获取配置失败"));
        configHost();
        // An empty GameDoor fails before any request is made.
        setting("GameDoor", "");
        startConfigAgain();
        assertTrue(dialogText().contains("获取配置失败"));
        assertEquals(0, cfg.getRequestCount());
        setting("GameDoor", DOOR);
        // A config with no version object fails after its one request.
        cfg.enqueue(config("{\"beta_apk_version\":\"9\"}"));
        startConfigAgain();
        assertTrue(pump(() -> dialogText().contains("获取配置失败")));
        // A review version cannot stand in for an empty release, so this fails too, bringing the
        // requests to 2.
        cfg.enqueue(config("{\"version\":{\"release\":\"\",\"review\":\"1.0.1\"}}"));
        startConfigAgain();
        assertTrue(pump(() -> dialogText().contains("获取配置失败")));
        assertEquals(2, cfg.getRequestCount());
        assertEquals("", RemoteConfigManager.ins().gameDoor);
    }

    @Test
    public void changedVersionNameClearsWebCacheOnce() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        // A stored version name that differs from the app's clears the web cache, shows the toast
        // and stores 1.0.33.
        prefs.edit().putString("last_version_name", "1.0.32").commit();
        setting("DEBUG_STATIC_DOOR", DOOR + "index__1_0_0__android.html");
        launch();
        assertEquals(text(R.string.apk_clearcache_success), ShadowToast.getTextOfLatestToast());
        assertEquals("1.0.33", prefs.getString("last_version_name", ""));
        int shown = ShadowToast.shownToastCount();
        // Neither the same stored name nor a missing one shows another toast, and the second case
        // still stores 1.0.33.
        startConfigAgain();
        prefs.edit().clear().commit();
        startConfigAgain();
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals("1.0.33", prefs.getString("last_version_name", ""));
    }

    @Test
    public void backgroundMusicPlaysAtItsVolumeAndStops() {
        // Every media source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        JxSoundManager sound = JxSoundManager.getInstance();
        // The volume set before playback is kept.
        sound.setBackgroundVolume(0.4f);
        sound.playBackgroundMusic(RuntimeEnvironment.getApplication(), "res/loading.txt", true);
        assertTrue(sound.isBackgroundMusicPlaying());
        assertEquals(0.4f, sound.getBackgroundVolume(), 0f);
        sound.stopBackgroundMusic();
        assertFalse(sound.isBackgroundMusicPlaying());
    }

    // ---- p15 bridge, called as the page would ----
    @Test
    public void p15BridgeCalls() {
        String gameUrl = enterGame();
        recordProxy();
        GameJSBridge b = (GameJSBridge) jxApp();
        BaseController base = VelrarioSDK.ins().base;
        // Shows the background first so hideSplash has something to hide.
        base.showBgImage();
        idle();
        b.hideSplash();
        idle();
        assertEquals(View.INVISIBLE, base.bgImage.getVisibility());
        // Progress 57.9 is shown as 57, with the fraction dropped.
        b.loading(57.9);
        idle();
        assertEquals("57", base.jxUpdate.getText().toString());
        // Progress text replaces the number in the same view.
        b.showProgressText("连接中");
        b.showTips("tip1");
        idle();
        assertEquals("连接中", base.jxUpdate.getText().toString());
        assertEquals("tip1", ShadowToast.getTextOfLatestToast());
        b.setClipboard("code1");
        // An empty string leaves the clipboard as it was.
        b.setClipboard("");
        idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code1", cm.getPrimaryClip().getItemAt(0).getText().toString());
        b.jxLinkToBrowserURL(DOOR + "news");
        idle();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(DOOR + "news", browse.getDataString());
        // reloadGame loads the same game URL once.
        assertEquals(Arrays.asList(gameUrl), loads(b::reloadGame));
        // One file goes in the WebView cache dir and one under the resource cache. clearCache must
        // delete both, clear the WebView cache and show the toast.
        File webCache = new File(activity.getCacheDir(), "WebView/a.bin");
        File resCache = new File(ResPath.getCacheFilePath("b/c.bin"));
        FileUtils.writeFile(webCache.getParent(), webCache.getName(), new byte[1]);
        FileUtils.writeFile(resCache.getParent(), resCache.getName(), new byte[1]);
        b.clearCache();
        idle();
        assertEquals(text(R.string.apk_clearcache_success), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web()).wasClearCacheCalled());
        assertFalse(webCache.exists() || resCache.exists());
        b.exitApp();
        idle();
        assertEquals(text(R.string.apk_exit_msg), dialogText());
        latestAlert().dismiss();
        // loginout: back to login, one new login, the page again; JxAppStartup waits for firstLoad
        int before = logins();
        assertEquals(Arrays.asList(gameUrl), loads(b::loginout));
        assertEquals(before + 1, logins());
        // firstLoad then yields a single load: a JxAppStartup call wrapping a JSON.parse string.
        List<String> js = loads(b::firstLoad);
        assertEquals(1, js.size());
        assertTrue(js.get(0).startsWith("javascript:if(window.JxAppStartup)window.JxAppStartup(JSON.parse(\""));
        // proxy events
        b.askPay("{\"amount\":600}");
        idle();
        b.showAd("{}");
        b.checkSensitiveWord("{\"text\":\"hi\"}");
        b.enterGame("{}");
        b.uploadRoleInfo("{}");
        b.roleEnterServer("{}");
        b.roleEnteredServer("{}");
        b.loginCallBack("{}");
        b.upRechargeAmount("{}");
        b.uploadError("e");
        b.shareApi("{}");
        b.setFontColor("#fff");
        b.bgColor("#000");
        b.showTextInfo(true);
        b.showAccountPage("{}");
        idle();
        // askPay reaches the proxy as startPay, and the other calls as methodInvoke with a key
        // such as SHOW_AD and the raw argument. The list checks both the keys and their order.
        assertEquals(Arrays.asList("startPay [{\"amount\":600}]", "methodInvoke [SHOW_AD, {}]",
                "methodInvoke [CHECK_SENSITIVE, {\"text\":\"hi\"}]", "methodInvoke [LOG_GAMEENTER, {}]",
                "methodInvoke [REPORT_DATA, {}]", "methodInvoke [LOG_ROLE_ENTERSERVER, {}]",
                "methodInvoke [LOG_ROLE_ENTERED_SERVER, {}]", "methodInvoke [LOGIN_CALLBACK, {}]",
                "methodInvoke [UP_RECHARGE, {}]", "methodInvoke [UPLOAD_ERROR, e]", "methodInvoke [SHARE, {}]",
                "methodInvoke [SET_FONT_COLOR, #fff]", "methodInvoke [BG_COLOR, #000]",
                "methodInvoke [SHOW_TEXT_INFO, true]", "methodInvoke [showAccountPage, {}]"), proxyCalls);
        // No call fell through to an unknown key.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Unknown methodInvoke")));
    }

    // ---- rules: JxAppStartup needs firstLoad and setLoginUser, either order; jsString escaping ----
    @Test
    public void startupNeedsFirstLoadAndLoginInEitherOrder() {
        enterGame();
        GameJSBridge b = (GameJSBridge) jxApp();
        GameBridgeAgent agent = GameBridgeAgent.ins();
        // Right after entering, the user is already set, so firstLoad alone sends one startup.
        assertEquals(1, loads(b::firstLoad).size());
        // clearLoginUser resets both halves: setLoginUser alone sends nothing, and the firstLoad
        // after it sends u2.
        agent.clearLoginUser();
        assertEquals(0, loads(() -> agent.setLoginUser("{\"uid\":\"u2\"}")).size());
        assertEquals(Arrays.asList("{\"uid\":\"u2\"}"), startups(loads(b::firstLoad)));
        // Same in the other order: firstLoad alone sends nothing, and setLoginUser then sends u3.
        agent.clearLoginUser();
        assertEquals(0, loads(b::firstLoad).size());
        assertEquals(Arrays.asList("{\"uid\":\"u3\"}"), startups(loads(() -> agent.setLoginUser("{\"uid\":\"u3\"}"))));
        // Holds quotes, </script>, a newline, U+2028, CJK text and an emoji.
        String odd = "{\"n\":\"a'\\\"</script>\\n\u2028 中😀\"}";
        List<String> js = loads(() -> agent.sendUserInfo(odd));
        assertTrue(js.get(0), js.get(0).matches("javascript:if\\(window\\.JxAppStartup\\)window\\.JxAppStartup\\(JSON\\.parse\\(\"[A-Za-z0-9\\\\]*\"\\)\\)"));
        assertEquals(Arrays.asList(odd), startups(js));
    }

    /** The JSON texts sent to JxAppStartup, decoded from their JS string literals */
    private static List<String> startups(List<String> urls) {
        List<String> out = new ArrayList<>();
        // The greedy group runs to the final ")) at the end of the URL.
        Pattern p = Pattern.compile("JxAppStartup\\(JSON\\.parse\\(\"(.*)\"\\)\\)$");
        for (String u : urls) {
            Matcher m = p.matcher(u);
            if (!m.find()) continue;
            // Only lowercase hex is decoded, one UTF-16 char per escape, so an emoji's two escapes
            // join up again as one code point.
            Matcher esc = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(m.group(1));
            StringBuffer sb = new StringBuffer();
            while (esc.find()) esc.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(esc.group(1), 16))));
            esc.appendTail(sb);
            out.add(sb.toString());
        }
        return out;
    }

    // ---- the older jxApp protocol ----
    @Test
    public void oldProtocolCommands() throws Exception {
        // The jx profile registers JxJSInterface instead of GameJSBridge.
        setting("BRIDGE_PROFILE", "jx");
        setting("BRIDGE_CONCH_SHIM", "1");
        String gameUrl = enterGame();
        WebView web = web();
        shadowOf(web).getWebViewClient().onPageStarted(web, gameUrl, null);
        // In the jx profile, page start injects nothing even with the shim on.
        assertEquals(gameUrl, shadowOf(web).getLastLoadedUrl());
        recordProxy();
        JxJSInterface j = (JxJSInterface) jxApp();
        BaseController base = VelrarioSDK.ins().base;
        // Command 1 shows the wait dialog with the login tip, 2 hides it and 3 shows a toast.
        j.apkMethodCall(1, "login");
        idle();
        assertTrue(base.waitDialog.isShowing());
        assertEquals(text(R.string.apk_login_tips_2), shadowOf(base.waitDialog).getMessage().toString());
        j.apkMethodCall(2, "");
        j.apkMethodCall(3, "tip3");
        idle();
        assertFalse(base.waitDialog.isShowing());
        assertEquals("tip3", ShadowToast.getTextOfLatestToast());
        // Command 4 with false asks to exit in a dialog; with true, at the end of the test, it
        // finishes the activity.
        j.apkMethodCall(4, "false");
        idle();
        assertEquals(text(R.string.apk_exit_msg), dialogText());
        latestAlert().dismiss();
        j.apkMethodCall(5, DOOR + "news");
        File saved = new File(activity.getFilesDir(), "saved.txt");
        // Command 6 writes data to path; command 5 opened the link, which is checked after idle.
        j.apkMethodCall(6, "{\"path\":\"" + saved.getPath() + "\",\"data\":\"abc\"}");
        idle();
        assertEquals(DOOR + "news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("abc", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Commands 9, 8 and 7 with true each start one login, while 7 with false starts none.
        for (int cmd : new int[]{9, 8, 7}) {
            int before = logins();
            j.apkMethodCall(cmd, "true");
            idle();
            assertEquals("command " + cmd, before + 1, logins());
        }
        int before = logins();
        j.apkMethodCall(7, "false");
        idle();
        assertEquals(before, logins());
        // Command 10 goes to startPay; 77 is routed to LOGIN_CALLBACK only once registJSEvent maps
        // it; 11 clears the cache.
        j.apkMethodCall(10, "{\"amount\":600}");
        VelrarioSDK.ins().gameController.registJSEvent(77, "LOGIN_CALLBACK");
        j.apkMethodCall(77, "p77");
        j.apkMethodCall(11, "");
        idle();
        assertEquals(Arrays.asList("startPay [{\"amount\":600}]", "methodInvoke [LOGIN_CALLBACK, p77]"), proxyCalls);
        assertEquals(text(R.string.apk_clearcache_success), ShadowToast.getTextOfLatestToast());
        // Command 12 shows the log-file error toast, and 13 shows the video view.
        j.apkMethodCall(12, "");
        idle();
        assertEquals(text(R.string.apk_logfile_error), ShadowToast.getTextOfLatestToast());
        j.apkMethodCall(13, "{\"url\":\"" + DOOR + "v.mp4\"}");
        idle();
        assertEquals(View.VISIBLE, base.video.getVisibility());
        // enterLogin stores the cdn URL and sends two scripts, both starting with JavaScript: in
        // this profile: device info first, then the enter-login answer with the currency code.
        List<String> js = loads(() -> j.enterLogin("{\"account\":\"acc\",\"agent\":2,\"cdn\":\"" + DOOR + "cdn2/\"}"));
        assertEquals(DOOR + "cdn2/", VelrarioConfig.cdnUrl);
        assertEquals(2, js.size());
        assertTrue(js.get(0), js.get(0).startsWith("JavaScript:") && js.get(0).contains("JxGame.SDK_SetDeviceInfo({\"brand\":\"" + Build.BRAND + "\""));
        assertEquals("JavaScript:if(JxGame.sendEnterLoginBack)JxGame.sendEnterLoginBack({\"currencyCode\":\""
                + VelrarioSDK.ins().getCurrencyCode() + "\"})", js.get(1));
        j.apkMethodCall(4, "true");
        idle();
        assertTrue(activity.isFinishing());
    }

    // ---- render process gone ----
    @Test
    public void renderCrashAlertsThenExits() {
        enterGame();
        WebView web = web();
        // Returning true marks the crash as handled; a dialog follows, and its positive button
        // finishes the activity.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        idle();
        assertEquals(text(R.string.apk_webview_crash), dialogText());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
