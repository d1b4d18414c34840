package com.velrario.p15web;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.PermissionController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Starts the app as Android does (the Application is made by Robolectric from the manifest) with
 * the stubs/ server on 127.0.0.1:18080, and puts the app's singletons back between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(18080, StubServer.DEFAULT_APP_KEY);
        }
        // Fields that hold a controller read when their class first loaded
        VelrarioSDK sdk = VelrarioSDK.ins();
        set("com.velrario.jxsdk.frags.PermissionFragment", "controller", sdk.permission);
        set("com.velrario.jxsdk.frags.LoginFragment", "controller", sdk.loginController);
        set("com.velrario.jxsdk.frags.RegistFragment", "controller", sdk.loginController);
        set("com.velrario.jxsdk.controller.VelrarioLoginManager", "controller", sdk.loginController);
        set("com.velrario.jxsdk.res.MyResourceHelper", "controller", sdk.res);
    }

    @After
    public void resetSingletons() throws Exception {
        set("com.velrario.jxsdk.VelrarioSDK", "_ins", null);
        set("com.velrario.p15web.RemoteConfigManager", "_ins", null);
        set("com.velrario.jxsdk.bridge.GameBridgeAgent", "_ins", null);
        set("com.velrario.jxsdk.controller.JxGameData", "_ins", null);
        set("com.velrario.p15web.EventData", "instance", null);
        set("com.velrario.jxsdk.res.MyResourceHelper", "s_instance", null);
        set("com.velrario.jxsdk.res.MySqliteHelper", "s_instance", null);
        set("com.velrario.jxsdk.net.MyDownloadManager", "s_instance", null);
        PermissionController.runtime_permissions = null;
        VelrarioConfig.cdnUrl = "";
        VelrarioConfig.isObbValid = false;
        VelrarioConfig.isMainObbValied = false;
        VelrarioConfig.isPatchObbValied = false;
    }

    static void set(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** config.ini value for this run (the app has loaded config.ini already) */
    protected static void setting(String key, String value) {
        InitConfig.settings.put(key, value);
    }

    /** Builds MainActivity and agrees to the privacy dialog as a new user would. */
    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog privacy = latestAlert();
        if (privacy != null && privacy.isShowing()) {
            privacy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
        return activity;
    }

    /** Runs the main looper (and its delayed tasks) until cond holds, for 10 s at most. */
    protected static boolean pump(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    /** The URL the game WebView loaded last, or null before it exists */
    protected static String webUrl() {
        View web = VelrarioSDK.ins().gameController.getWebView();
        return web == null ? null : ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastLoadedUrl();
    }

    /** What the screen shows: the visible views with their texts, then the open dialog. */
    protected static String describe(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return "";
        String name = v.getClass().getSimpleName();
        String id = v.getId() == View.NO_ID ? "" : "#" + v.getResources().getResourceEntryName(v.getId());
        StringBuilder sb = new StringBuilder(indent + name + id);
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup && !(v instanceof android.webkit.WebView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(describe(((ViewGroup) v).getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }
}
