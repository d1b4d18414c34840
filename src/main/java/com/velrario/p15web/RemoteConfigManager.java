/*
 * Resolves the game entry URL held in gameDoor. start() first compares the app version with the
 * one saved in app_preferences and clears the WebView cache when it changed, then either takes
 * DEBUG_STATIC_DOOR directly or calls fetch(). fetch() downloads config.json, runs the body
 * through CodeMap.B2A, picks the release or review version and fills the door file template. On
 * success it posts enterGame to the UI handler; network, HTTP and parse errors go through
 * retryOrFail, other failures show a dialog that exits the app.
 */
package com.velrario.p15web;

import com.velrario.jxsdk.utils.MyLogger;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.manager.WebCacheManager;
import com.velrario.p15web.utils.CodeMap;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 远程游戏配置管理器。
 * 获取配置JSON后，用 GameDoor + GAME_DOOR_FILE 模板拼接游戏入口URL。
 */
public class RemoteConfigManager {
    private static RemoteConfigManager _ins;

    public static RemoteConfigManager ins() {
        if (_ins == null) {
            _ins = new RemoteConfigManager();
        }
        return _ins;
    }

    private static final String DEFAULT_DOOR_FILE = "index__{ver}__{plat}.html";

    /**
     * Empty until a URL is resolved; once set, fetch() returns without a request. Written on the
     * OkHttp callback thread, hence volatile.
     */
    public volatile String gameDoor = "";
    public volatile String clientVersion = "";

    /**
     * True while a request is in flight; every exit path of fetch and its callback clears it,
     * because fetch() returns at once while it is set.
     */
    private volatile boolean fetching = false;

    /**
     * 启动入口。根据版本变化决定是否清缓存，再判断是否走远程配置流程。
     */
    public void start() {
        // 1. 版本变化检测与缓存清理
        checkVersionAndClearCache();

        // 2. 联调强制入口（仅DEBUG配置，用于本地/内部测试绕过远程）
        String debugDoor = safeGet("DEBUG_STATIC_DOOR");
        if (!debugDoor.isEmpty()) {
            // Adds a v parameter with & when the URL already has a query and ? otherwise, e.g.
            // index.html?a=1 becomes index.html?a=1&v=<millis>.
            gameDoor = debugDoor + (debugDoor.contains("?") ? "&" : "?") + "v=" + System.currentTimeMillis();
            MyLogger.w("DEBUG_STATIC_DOOR 已配置(联调模式)，入口: " + gameDoor);
            return;  // 不触发远程拉取
        }

        // 3. 正常流程：远程拉配置
        fetch();
    }

    /**
     * 检测版本号变化，如有变化则清理 WebView 缓存
     */
    private void checkVersionAndClearCache() {
        try {
            Activity activity = VelrarioSDK.ins().getActivity();
            String currentVersion = VelrarioSDK.ins().versionName;
            // Same file PreferenceManager uses, under its own key last_version_name.
            SharedPreferences prefs = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
            String savedVersion = prefs.getString("last_version_name", "");

            if (savedVersion.isEmpty()) {
                // 首次启动，记录版本号，不清缓存
                MyLogger.i("VersionChecker: 首次启动，记录版本号 " + currentVersion + "，跳过清缓存");
                prefs.edit().putString("last_version_name", currentVersion).apply();
            } else if (!currentVersion.equals(savedVersion)) {
                // 版本变化，清理 WebView 缓存
                MyLogger.i("VersionChecker: 版本变化 " + savedVersion + " -> " + currentVersion + "，清理WebView缓存");
                try {
                    WebCacheManager.ins().clearCacheHandler();
                } catch (Exception e) {
                    MyLogger.e("版本变化清缓存失败: " + e);
                }
                // The new version is saved even when clearing failed, so a failed clear is not
                // tried again on the next launch.
                prefs.edit().putString("last_version_name", currentVersion).apply();
            }
            // 版本相同，不做操作
        } catch (Exception e) {
            // Any error here, such as a null activity, is only logged, and start() still goes on
            // to the debug or remote step.
            MyLogger.e("checkVersionAndClearCache error: " + e);
        }
    }

    // 剩余重试次数
    private int retryLeft = 2;

    /** 触发一次拉取。已有结果可用则直接返回 */
    public synchronized void fetch() {
        if (fetching) return;
        if (!gameDoor.isEmpty()) return;
        fetching = true;

        String cdnDoor = safeGet("GameDoor");
        // Defaults to 9 when unset; the same value feeds both the config path and the {plat}
        // placeholder.
        String plat = safeGet("Platform").isEmpty() ? "9" : safeGet("Platform");
        String gameConfigUrl = safeGet("GameConfigUrl");

        // A missing URL or door is treated as final: the exit dialog shows and no retry is spent.
        if (gameConfigUrl.isEmpty() || cdnDoor.isEmpty()) {
            MyLogger.e("---------- 未配置 GameConfigUrl/GameDoor");
            fetching = false;
            showConfigFailedDialog();
            return;
        }

        // The timestamp gives each request, retries included, a path no earlier request used, e.g.
        // base B and plat 9 give B/cdnconfig_<millis>/9/config.json.
        String url = gameConfigUrl + "/cdnconfig_" + System.currentTimeMillis() + "/" + plat + "/config.json";
        MyLogger.i("开始获取远程游戏配置: " + url);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        // enqueue runs these callbacks on an OkHttp background thread, which is why the UI work
        // below is posted to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLogger.e("远程配置获取失败: " + e.getMessage());
                fetching = false;
                // fetching is cleared first because retryOrFail may call fetch(), which would
                // otherwise return at once.
                retryOrFail();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        MyLogger.e("远程配置HTTP请求失败, 状态码: " + response.code());
                        response.close();
                        fetching = false;
                        retryOrFail();
                        return;
                    }
                    // A failure in CodeMap.B2A or in the JSON parse lands in the catch below and
                    // is retried.
                    String body = CodeMap.B2A(response.body().string());
                    MyLogger.i("远程配置解密成功");

                    JSONObject json = new JSONObject(body);
                    MyLogger.i("------------ 远程配置解析成功: " + json);

                    // --- 版本选择逻辑 ---
                    String currentVersion = VelrarioSDK.ins().versionName;
                    String betaApkVersion = json.optString("beta_apk_version", "");
                    JSONObject versionJson = json.optJSONObject("version");
                    // A missing version object, like an empty chosen version below, shows the
                    // dialog without retrying.
                    if (versionJson == null) {
                        MyLogger.e("远程配置缺少 version 对象");
                        fetching = false;
                        showConfigFailedDialog();
                        return;
                    }
                    String version;
                    String packageBaseName = VelrarioSDK.ins().getActivity().getPackageName();
                    // Review is chosen when versionName equals beta_apk_version or the package
                    // name contains .test, release otherwise; e.g. versionName 1.0.33 with
                    // beta_apk_version 1.0.33 selects review.
                    if (!currentVersion.equals(betaApkVersion) && !packageBaseName.contains(".test")) {
                        // stable 版本
                        version = versionJson.optString("release", "");
                        MyLogger.i("-------- 使用stable版本, clientVersion: " + version);
                    } else {
                        version = versionJson.optString("review", "");
                        MyLogger.i("-------- 匹配到beta版本, clientVersion: " + version);
                    }

                    if (version.isEmpty()) {
                        MyLogger.e("远程配置 client_version 为空");
                        fetching = false;
                        showConfigFailedDialog();
                        return;
                    }

                    clientVersion = version;
                    GameBridgeAgent.ins().versionOverride = version;

                    // 模板替换，拼 index.html 完整 URL
                    String verUnderscore = version.replace('.', '_');
                    String tpl = safeGet("GAME_DOOR_FILE");
                    if (tpl.isEmpty()) tpl = DEFAULT_DOOR_FILE;
                    String indexFile = tpl
                            .replace("{ver}", verUnderscore)
                            .replace("{plat}", plat);

                    gameDoor = cdnDoor + indexFile + "?v=" + System.currentTimeMillis();
                    // Cleared only after gameDoor is set, so a concurrent fetch() sees either
                    // fetching or a non-empty gameDoor and returns.
                    fetching = false;

                    MyLogger.i("使用远程配置的游戏入口: " + gameDoor);

                    // 在主线程通知进入游戏
                    VelrarioSDK.ins().uiHandler.post(() -> {
                        VelrarioSDK.ins().gameController.enterGame();
                    });
                } catch (Exception e) {
                    MyLogger.e("解析远程配置失败: " + e.getMessage());
                    fetching = false;
                    retryOrFail();
                }
            }
        });
    }

    /** 还有重试次数则重新拉取，否则弹出失败对话框 */
    private void retryOrFail() {
        if (retryLeft > 0) {
            retryLeft--;
            MyLogger.i("远程配置重试，剩余次数: " + retryLeft);
            fetch();
        } else {
            showConfigFailedDialog();
        }
    }

    private void showConfigFailedDialog() {
        Activity activity = VelrarioSDK.ins().getActivity();
        // With no activity nothing is shown and nothing is retried.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("警告");
            builder.setMessage("获取配置失败，请重新打开应用");
            builder.setCancelable(false);
            // The dialog cannot be cancelled; confirming closes every activity in the task and
            // ends the process.
            builder.setPositiveButton("确定", (dialog, which) -> {
                activity.finishAffinity();
                System.exit(0);
            });
            builder.show();
        });
    }

    // InitConfig中读不到时返回空串而非 null，便于调用端 isEmpty() 判断
    private static String safeGet(String key) {
        String v = InitConfig.getSetting(key);
        // Values are trimmed, so a setting of only spaces counts as empty.
        return (v == null) ? "" : v.trim();
    }
}
