/*
 * Sends a text to a remote replace endpoint and hands a SensitiveWordResult to a listener on the
 * main thread. replace first reads three settings and serializes the request. It then builds a
 * signed header pair from that exact body string and enqueues an asynchronous POST on one shared
 * OkHttpClient. Each handled outcome goes through callback: a failed local check, a network
 * failure, or a parsed reply. Local failures carry the negative codes declared here, while a
 * parsed server reply keeps the code the server sent.
 */
package com.velrario.p15web.sensitive;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 敏感词替换服务端接口客户端。
 * <p>
 * 协议摘要：
 * <pre>
 * POST {ApiUrl}/text/replace
 * Headers:
 *   Content-Type:   application/json
 *   Client:         Base64(json{timestamp, os(2=Android), app_parent_id})
 *   Authorization:  md5(rawPostBody + Client + appKey)   // 32位小写
 * Body:
 *   json 业务字段，字段定义参考 SensitiveWordRequest
 * </pre>
 * <b>错误码说明：</b>
 * <ul>
 *   <li>{@link SensitiveWordApi#CODE_CONFIG_ERROR} config.ini [sensitive] 缺失/配置不完整</li>
 *   <li>{@link SensitiveWordApi#CODE_PARAM_ERROR} request 为空或序列化失败</li>
 *   <li>{@link SensitiveWordApi#CODE_NETWORK_ERROR} http 非 2xx 或 IO 异常</li>
 *   <li>{@link SensitiveWordApi#CODE_PARSE_ERROR} 响应为空或解析失败</li>
 * </ul>
 */
public class SensitiveWordApi {

    /**
     * config.ini [sensitive] 缺失或字段不完整
     */
    public static final int CODE_CONFIG_ERROR  = -1001;
    /**
     * 构造请求失败
     */
    public static final int CODE_PARAM_ERROR   = -1002;
    /**
     * 网络异常
     */
    public static final int CODE_NETWORK_ERROR = -1003;
    /**
     * 响应解析失败
     */
    public static final int CODE_PARSE_ERROR   = -1004;
    /**
     * 未知错误
     */
    public static final int CODE_UNKNOWN_ERROR = -1;

    private static final String PATH_TEXT_REPLACE = "/text/replace";
    /**
     * 操作系统标识:Android=2
     */
    private static final int    OS_ANDROID        = 2;
    private static final Charset UTF_8            = Charset.forName("UTF-8");
    private static final MediaType MEDIA_JSON     = MediaType.parse("application/json; charset=utf-8");

    /**
     * 全局复用的 OkHttpClient
     */
    private static volatile OkHttpClient httpClient;
    /**
     * This handler is bound to the main looper at class load, so listeners run on the UI thread
     * even though OkHttp delivers its callbacks on a background thread.
     */
    private static final Handler         mainHandler = new Handler(Looper.getMainLooper());

    private SensitiveWordApi() {
    }

    /**
     * 对 {@link SensitiveWordRequest#getText()} 指定的待检测文本做敏感词替换。
     *
     * @param request  待检测文本 & 玩家上下文
     * @param listener 结果回调,确保运行在主线程
     */
    public static void replace(SensitiveWordRequest request, final VelraRioCallBackListener<SensitiveWordResult> listener) {
        // A null request is answered through the listener with CODE_PARAM_ERROR instead of an
        // exception.
        if (request == null) {
            callback(listener, SensitiveWordResult.error(CODE_PARAM_ERROR, "request 为空"));
            return;
        }
        // Blank or whitespace-only values count as missing per isEmpty. Any one missing value ends
        // the call with CODE_CONFIG_ERROR before a request is built.
        final String apiUrl = getConfig("ApiUrl");
        final String appKey = getConfig("AppKey");
        final String appParentId = getConfig("AppParentId");
        if (isEmpty(apiUrl) || isEmpty(appKey) || isEmpty(appParentId)) {
            MyLogger.e("敏感词:config.ini [sensitive] 未配置完整, ApiUrl/AppKey/AppParentId");
            callback(listener, SensitiveWordResult.error(CODE_CONFIG_ERROR, "敏感词配置缺失"));
            return;
        }

        //角色相关字段统一填入固定默认值
        request.setServerId("1");
        request.setUserId("1");
        request.setRoleId("1");
        request.setRoleName("1");
        request.setRoleLv(1);
        request.setRoleVip(1);
        request.setRolePower("1");

        final String bodyJson;
        final String clientHeader;
        final String authorization;
        try {
            // The body string is produced once and reused both for the signature and as the posted
            // bytes, so the hash covers exactly the characters that are sent.
            bodyJson = request.toJson().toString();
            JSONObject clientJson = new JSONObject();
            // The timestamp is in whole seconds. AppParentId must parse as an int after trimming:
            // " 42 " becomes 42, while "abc" throws NumberFormatException and ends in
            // CODE_PARAM_ERROR.
            clientJson.put("timestamp", System.currentTimeMillis() / 1000);
            clientJson.put("app_parent_id", Integer.parseInt(appParentId.trim()));
            clientJson.put("os", OS_ANDROID);
            //将JSON格式进行Base64编码
            clientHeader = Base64.encodeToString(clientJson.toString().getBytes(UTF_8), Base64.NO_WRAP);
            // The signature input is body, then Client header, then app key, joined with no
            // separators, so changing the order or the header encoding changes the hash.
            authorization = md5(bodyJson + clientHeader + appKey);
        } catch (Exception e) {
            MyLogger.e("敏感词:构建请求失败 " + e.getMessage());
            callback(listener, SensitiveWordResult.error(CODE_PARAM_ERROR, "构建请求失败:" + e.getMessage()));
            return;
        }

        // trimEnd strips trailing slashes so the path joins with a single slash: "host/api//" plus
        // "/text/replace" gives "host/api/text/replace".
        final String url = trimEnd(apiUrl) + PATH_TEXT_REPLACE;
        MyLogger.d("敏感词:请求 " + url + ", body=" + bodyJson);

        Request httpRequest = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_JSON, bodyJson.getBytes(UTF_8)))
                .addHeader("Content-Type", "application/json")
                .addHeader("Client", clientHeader)
                .addHeader("Authorization", authorization)
                .build();

        // enqueue returns at once; the request runs on OkHttp's threads and one of the two methods
        // below is invoked later.
        getHttpClient().newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLogger.e("敏感词:请求失败 " + url + ", " + e.getMessage());
                callback(listener, SensitiveWordResult.error(CODE_NETWORK_ERROR, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body stays null if there is none or reading fails. That null becomes
                // CODE_PARSE_ERROR for a 2xx reply, or only shows in the log for a non-2xx one.
                String body = null;
                try {
                    try {
                        if (response.body() != null) {
                            body = response.body().string();
                        }
                    } catch (IOException e) {
                        MyLogger.e("敏感词:读取返回失败 " + e.getMessage());
                    }
                } finally {
                    // Closing in finally releases the connection even when reading throws. The
                    // status code is still readable afterwards because it is held on the Response,
                    // not the stream.
                    response.close();
                }
                // Any non-2xx status is reported as CODE_NETWORK_ERROR with the status in the
                // message, before the body is considered.
                if (!response.isSuccessful()) {
                    MyLogger.e("敏感词:http异常 code=" + response.code() + ", body=" + body);
                    callback(listener, SensitiveWordResult.error(CODE_NETWORK_ERROR, "http " + response.code()));
                    return;
                }
                if (isEmpty(body)) {
                    callback(listener, SensitiveWordResult.error(CODE_PARSE_ERROR, "返回内容为空"));
                    return;
                }
                try {
                    // A body that is not a JSON object throws here and becomes CODE_PARSE_ERROR. A
                    // well-formed reply is passed on as built, including a non-zero server code,
                    // so listeners must check isSuccess.
                    SensitiveWordResult result = SensitiveWordResult.fromJson(new JSONObject(body));
                    MyLogger.i("敏感词:返回 " + result);
                    callback(listener, result);
                } catch (Exception e) {
                    MyLogger.e("敏感词:解析返回失败 " + e.getMessage() + ", body=" + body);
                    callback(listener, SensitiveWordResult.error(CODE_PARSE_ERROR, "解析失败:" + e.getMessage()));
                }
            }
        });
    }

    /**
     * 回调分发到主线程,统一捕获 listener 的异常,避免业务侧异常影响 SDK 内部状态。
     */
    private static void callback(final VelraRioCallBackListener<SensitiveWordResult> listener, final SensitiveWordResult result) {
        // With no listener the result is dropped and nothing is posted.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An exception from the listener is logged and swallowed, so it does not propagate
                // out of the main-thread message.
                try {
                    listener.onCallback(result);
                } catch (Exception e) {
                    MyLogger.e("敏感词:回调异常 " + e.getMessage());
                }
            }
        });
    }

    /**
     * 懒加载单例 OkHttpClient。
     */
    private static OkHttpClient getHttpClient() {
        // Double-checked locking: the volatile field makes the built client visible to other
        // threads, and the inner check stops two threads that both saw null from building two
        // clients.
        if (httpClient == null) {
            synchronized (SensitiveWordApi.class) {
                if (httpClient == null) {
                    // Retry on connection failure is off, so a failed connect surfaces once
                    // through onFailure. Connect times out after 5 s; read and write after 10 s
                    // each.
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(5, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(false)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 读取 [sensitive] 下的配置
     */
    private static String getConfig(String key) {
        // Keys are prefixed, so "ApiUrl" is looked up as "SENSITIVE_ApiUrl".
        return InitConfig.getSetting("SENSITIVE_" + key);
    }

    /**
     * md5 -> 32 位小写 hex
     */
    private static String md5(String text) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(text.getBytes(UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff maps a signed byte to 0..255 so negatives do not sign-extend, and
            // %02x pads to two digits: byte -1 gives "ff" and byte 10 gives "0a". Locale.US keeps
            // the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String trimEnd(String url) {
        String result = url.trim();
        // The loop removes every trailing slash, not just one. The input is trimmed first, so a
        // trailing space cannot hide a slash.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only counts as empty, so " " is treated like null.
        return value == null || value.trim().isEmpty();
    }
}
