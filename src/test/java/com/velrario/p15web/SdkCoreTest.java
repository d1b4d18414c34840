/*
 * Drives the SDK startup queue through MainActivity under Robolectric: agreement, permission
 * notice, update check, the step the queue runs as 4, the own login and register pages, the
 * channel step and the game page. It also checks StepController ordering on its own, language
 * choice, manifest metadata and config.ini sections. Each test sets QUEUE_START and other options
 * before launch(), then clicks views, types text and reads toasts and alerts. restart() starts a
 * fresh SDK while stored preferences stay, so a test can check that a choice carries over to the
 * next launch. The asserts read step state 0, 1 and 2 as not started, running and finished.
 */
package com.velrario.p15web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.JxJSInterface;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.IStepHandler;
import com.velrario.jxsdk.controller.StepController;
import com.velrario.jxsdk.controller.VelrarioLoginController;
import com.velrario.jxsdk.lang.LanContextWrapper;
import com.velrario.jxsdk.lang.LangType;
import com.velrario.jxsdk.utils.MetaDataUtils;
import com.velrario.jxsdk.utils.MyMD5Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The SDK's startup step queue and its steps, run from MainActivity. */
public class SdkCoreTest extends AppTestCase {
    private static int state(int step) {
        // Throws NullPointerException if no handler is registered for the id.
        return VelrarioSDK.ins().step.stepMap.get(step).getState();
    }

    private boolean shows(int id) {
        // True only while the view is attached to the activity's current layout.
        return activity.findViewById(id) != null;
    }

    private void click(int id) {
        // Idles after the click so work posted by the handler finishes before the next assertion.
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** A new process: fresh SDK as MainApplication makes it, stored preferences kept. */
    private void restart(String queue) throws Exception {
        // The old instance supplies the package, version code and version name that the new one is
        // built with.
        VelrarioSDK old = VelrarioSDK.ins();
        resetSingletons();
        startServer();
        VelrarioSDK.ins().initApplication(RuntimeEnvironment.getApplication(), old.getPackageName(),
                old.base.versionCode, old.versionName, false);
        // Settings are reloaded by the new SDK, so the queue must be set again.
        setting("QUEUE_START", queue);
    }

    @Test
    public void queueRunsEachStepOnceInOrderToTheGame() {
        List<Integer> started = new ArrayList<>();
        VelrarioSDK.ins().step = new StepController() {
            @Override
            public void doStep() {
                IStepHandler h = stepMap.get(curr);
                // Counts a step only when doStep reaches it while its state is 0, so a step
                // appears once per real start.
                if (h != null && h.getState() == 0) started.add(curr);
                super.doStep();
            }
        };
        // 42 has no handler, so the expected list skips it.
        setting("QUEUE_START", "4,3,1,2,42,5,6,7,9");
        launch();
        assertTrue(pump(() -> shows(R.id.btn_agree_confirm)));
        click(R.id.btn_agree_confirm);
        assertTrue(pump(() -> webUrl() != null));
        assertEquals(Arrays.asList(4, 3, 1, 2, 5, 6, 7, 9), started);
        // No permission options are set, so no permission is requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void agreementStoredUnlessEveryLaunchAndCancelAsksToExit() throws Exception {
        setting("QUEUE_START", "1");
        setting("AGREE_EVERY_LUANCH", "1");
        launch();
        assertTrue(pump(() -> shows(R.id.btn_agree_confirm)));
        assertTrue(shows(R.id.txt_agree_title) && shows(R.id.txt_agree_content));
        click(R.id.btn_agree_cancel);
        AlertDialog exit = latestAlert();
        assertTrue(exit.isShowing());
        assertEquals(activity.getString(R.string.apk_exit_msg), message(exit));
        // The negative answer keeps the app running and the agreement page stays up.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        click(R.id.btn_agree_confirm);
        assertFalse(shows(R.id.btn_agree_confirm));
        assertEquals(2, state(1));

        // Because every-launch was on, the earlier acceptance was not stored, so this launch still
        // asks.
        restart("1"); // AGREE_EVERY_LUANCH back to 0: asked again, then stored
        launch();
        assertTrue(pump(() -> shows(R.id.btn_agree_confirm)));
        click(R.id.btn_agree_confirm);

        // Now the acceptance is stored, so the step ends without showing the page.
        restart("1");
        launch();
        assertFalse(shows(R.id.btn_agree_confirm));
        assertEquals(2, state(1));
    }

    @Test
    public void permissionNoticeShowsOnceThenConfirmRequests() throws Exception {
        String[] perms = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        setting("QUEUE_START", "1,2");
        setting("CHECK_PERMISSION_PRESHOW", "1");
        setting("CHECK_PERMISSION_ALLOW", String.join(",", perms));
        launch();
        assertTrue(pump(() -> shows(R.id.btn_agree_confirm)));
        click(R.id.btn_agree_confirm);
        assertTrue(pump(() -> shows(R.id.btn_permi_confirm)));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Nothing is requested while the notice shows, and the step stays running.
        assertEquals(1, state(2));
        click(R.id.btn_permi_confirm);
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(shows(R.id.btn_permi_confirm));
        assertEquals(2, state(2));

        restart("1,2");
        setting("CHECK_PERMISSION_PRESHOW", "1");
        setting("CHECK_PERMISSION_ALLOW", String.join(",", perms));
        launch();
        // After restart the notice is stored as seen, so the permissions are requested directly.
        assertFalse(shows(R.id.btn_permi_confirm));
        assertArrayEquals(perms, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, state(2));
        VelrarioSDK.ins().step.backToStep(2); // the step runs and confirms again
        idle();
        assertEquals(2, state(2));
    }

    @Test
    public void updateStepChecksTheVersionOnlyWhenEnabled() throws Exception {
        MockWebServer web = new MockWebServer();
        // Port 0 takes any free port on the loopback address.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            setting("QUEUE_START", "3");
            setting("AUTO_UPDATE_URL", web.url("/version").toString());
            launch();
            // AUTO_UPDATE_APK is unset, so the step finishes without contacting the server.
            assertEquals(2, state(3));
            assertEquals(0, web.getRequestCount());

            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            // No active network, so with CHECK_NETWORK on, the step shows a tip toast and an error
            // alert.
            shadowOf(cm).setActiveNetworkInfo(null);
            setting("AUTO_UPDATE_APK", "1");
            setting("CHECK_NETWORK", "1");
            VelrarioSDK.ins().step.backToStep(3);
            idle();
            assertEquals(activity.getString(R.string.apk_update_err_tips_1), ShadowToast.getTextOfLatestToast());
            assertEquals(activity.getString(R.string.apk_update_err_tips_4), message(latestAlert()));
            latestAlert().dismiss();

            setting("CHECK_NETWORK", "0");
            int tips = ShadowToast.shownToastCount();
            VelrarioSDK.ins().step.backToStep(3);
            // Without the network check, the failed request shows a tip and retries 3 s later,
            // showing it again.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(tips + 2, ShadowToast.shownToastCount()); // tip, and again on the retry
            shadowOf(cm).setActiveNetworkInfo(net);
            // Same version code as installed, so the step finishes without an update prompt.
            web.enqueue(new MockResponse().setBody("{\"versionCode\":" + VelrarioSDK.ins().base.versionCode + ",\"url\":\"\"}"));
            assertTrue(pump(() -> state(3) == 2)); // retried after 3 s, same version
            assertEquals(1, web.getRequestCount());

            String link = "http://127.0.0.1/new.apk";
            // A version one higher triggers the update alert, which points to this link.
            web.enqueue(new MockResponse().setBody("{\"versionCode\":" + (VelrarioSDK.ins().base.versionCode + 1) + ",\"url\":\"" + link + "\"}"));
            VelrarioSDK.ins().step.backToStep(3);
            assertTrue(pump(() -> latestAlert() != null && latestAlert().isShowing()));
            assertEquals(activity.getString(R.string.apk_update_context_0), message(latestAlert()));
            latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(link, browser.getDataString());
            assertTrue(activity.isFinishing());
            // Accepting opens the link in a browser and finishes the activity, and the step never
            // completes.
            assertEquals(1, state(3));
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void abiEndsAndOwnLoginPagesTip() {
        setting("QUEUE_START", "4,8,9");
        launch();
        // The step queued as 4 finishes within launch().
        assertEquals(2, state(4));
        assertTrue(pump(() -> shows(R.id.login_signin_btn)));
        click(R.id.login_signin_btn);
        assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());
        type(R.id.login_name_ipt, "player1");
        type(R.id.login_pw_ipt, "secret");
        click(R.id.login_signin_btn);
        // Both fields filled: the toast now comes from the request stage, not the empty-field
        // check.
        assertEquals("请求的door未配置", ShadowToast.getTextOfLatestToast());

        click(R.id.login_regist_txt);
        assertTrue(shows(R.id.reg_regist_btn));
        click(R.id.reg_regist_btn);
        assertEquals("请填写完整的注册信息", ShadowToast.getTextOfLatestToast());
        type(R.id.reg_name_ipt, "player1");
        type(R.id.reg_pw_ipt, "secret");
        // Differs from the password only in case, which is enough to fail the match.
        type(R.id.reg_repeat_ipt, "secreT");
        type(R.id.reg_realName_ipt, "张三");
        type(R.id.reg_realNum_ipt, "110101199001011234");
        click(R.id.reg_regist_btn);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        type(R.id.reg_repeat_ipt, "secret");
        click(R.id.reg_regist_btn);
        assertEquals("请求的door未配置", ShadowToast.getTextOfLatestToast());
        click(R.id.reg_backLogin_txt);
        assertTrue(shows(R.id.login_signin_btn) && !shows(R.id.reg_regist_btn));
        // The login step stays running and no game page is loaded.
        assertEquals(1, state(8));
        assertNull(webUrl());

        // a verified sign-in: the key is hashed after the arguments and not kept with them
        Bundle user = new Bundle();
        user.putString("account", "player1");
        VelrarioLoginController login = VelrarioSDK.ins().loginController;
        login.onSDKSignedIn(user);
        String key = InitConfig.getSetting("LOGIN_SIGN_KEY");
        assertTrue(login.loginArgs.startsWith("account=player1&") && !login.loginArgs.contains(key));
        // The signature is the MD5 of loginArgs followed by LOGIN_SIGN_KEY.
        assertEquals(MyMD5Util.getStrMD5(login.loginArgs + key), login.loginSign);
        assertEquals(2, state(8));
    }

    @Test
    public void missingManifestMetaDataReadsAsNone() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(MetaDataUtils.getAppMetaString(ctx, "channel"));
        // Absent metadata reads as null for strings and 0 for ints.
        assertEquals(0, MetaDataUtils.getActivityMetaInt(ctx, MainActivity.class, "orientation"));
    }

    @Test
    public void pageGetsTheLanguageAndExitIsAsked() {
        setting("QUEUE_START", "4,7,9"); // the channel SDK step after MainActivity has set its proxy
        // This profile registers the page interface under the name jxApp.
        setting("BRIDGE_PROFILE", "jx");
        setting("DEFAULT_LANGUAGE", "5");
        launch();
        assertTrue(pump(() -> webUrl() != null));
        JxJSInterface page = (JxJSInterface) shadowOf(VelrarioSDK.ins().gameController.getWebView())
                .getJavascriptInterface("jxApp");
        idle();
        page.enterLogin("{\"account\":\"a1\",\"agent\":1,\"cdn\":\"http://127.0.0.1/cdn/\"}");
        List<String> loaded = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks are run one at a time and the URL is recorded after each, since later loads
        // replace the device-info call.
        while (!looper.isIdle()) {
            looper.runOneTask();
            loaded.add(webUrl());
        }
        String device = loaded.stream().filter(u -> u.contains("SDK_SetDeviceInfo(")).findFirst().orElse("");
        // The language value 5 comes from DEFAULT_LANGUAGE.
        assertTrue(device, device.startsWith("JavaScript:") && device.contains("\"language\":5"));

        // Asks to exit; the app closes only after the positive answer.
        page.apkMethodCall(4, "false");
        idle();
        AlertDialog exit = latestAlert();
        assertEquals(activity.getString(R.string.apk_exit_msg), message(exit));
        assertFalse(activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemLanguageIsKeptForLaterLaunches() {
        Locale.setDefault(Locale.US); // DEFAULT_LANGUAGE=0 follows the system
        // The first wrap follows the system locale and stores the result.
        LanContextWrapper.wrap(RuntimeEnvironment.getApplication());
        assertEquals(LangType.EN, VelrarioSDK.ins().curLangTag);
        LanContextWrapper.wrap(RuntimeEnvironment.getApplication()); // next launch reads the stored choice
        assertEquals(LangType.EN, VelrarioSDK.ins().curLangTag);
    }

    @Test
    public void stepControllerOrderSkipAndBackToStep() {
        List<Integer> ran = new ArrayList<>();
        StepController sc = new StepController();
        for (int id : new int[]{1, 2, 3, 5, 6}) {
            // Handlers record their id each time doing() runs and keep their own state.
            sc.registStep(id, new IStepHandler() {
                int s;
                public void doing() { s = 1; ran.add(id); }
                public int getState() { return s; }
                public void setState(int v) { s = v; }
            });
        }
        // Marks the current step finished and advances, as a real step does when it ends.
        Runnable finish = () -> { sc.stepMap.get(sc.curr).setState(2); sc.doStep(); };
        setting("QUEUE_START", "3,7,1,2,5"); // 7 has no handler, 6 is not listed
        // The trace: 3 starts; finishing it skips 7 and starts 1; doStep leaves the running 1
        // alone; finishing 1 starts 2; doStep restarts 2.
        sc.init();
        finish.run();
        sc.doStep(); // a running step is not started again...
        finish.run();
        sc.doStep(); // ...except the permission step
        assertEquals(Arrays.asList(3, 1, 2, 2), ran);
        finish.run();
        // Finishing 2 starts 5, and finishing 5 reaches the end of the queue.
        finish.run();
        sc.init(); // resumes where it is, does not start over
        assertEquals(Arrays.asList(3, 1, 2, 2, 5), ran);

        // Steps from 1 on are reset and 1 runs again, while the earlier 3 stays finished and the
        // later 5 returns to 0.
        sc.backToStep(1);
        sc.backToStep(9); // not listed: nothing
        assertEquals(Arrays.asList(3, 1, 2, 2, 5, 1), ran);
        assertEquals(2, sc.stepMap.get(3).getState());
        assertEquals(0, sc.stepMap.get(5).getState());
        finish.run();
        // From step 2, one queue entry back is step 1, which runs again.
        sc.backToStep(-1); // one entry back from step 2
        assertEquals(Arrays.asList(3, 1, 2, 2, 5, 1, 2, 1), ran);
        // 6 was registered but never queued, so it never ran.
        assertEquals(0, sc.stepMap.get(6).getState());
    }

    @Test
    public void configIniSections() {
        // Keys inside a section carry the section name as a prefix; the bare name is absent.
        assertEquals("1001", InitConfig.getSetting("SENSITIVE_AppParentId"));
        assertNull(InitConfig.getSetting("AppParentId"));
        assertTrue(InitConfig.getSetting("SENSITIVE_ApiUrl").startsWith("http://127.0.0.1:"));
        assertEquals("0", InitConfig.getSetting("EventDebug")); // last key before the section
        // An empty value reads as an empty string, not null.
        assertEquals("", InitConfig.getSetting("GAME_PLAT_NAME"));
        assertNull(InitConfig.getSetting("NO_SUCH_KEY"));
        // Comment lines and keys with spaces are not kept as settings.
        assertFalse(InitConfig.settings.keySet().stream().anyMatch(k -> k.startsWith(";") || k.contains(" ")));
        setting("QUEUE_START", "9");
        // Reloading the file replaces the QUEUE_START set just before with the file's own value.
        InitConfig.load(RuntimeEnvironment.getApplication());
        assertEquals("1,2,3,4,5,6,7,9", InitConfig.getSetting("QUEUE_START"));
    }
}
