/*
 * Holds process-wide analytics state in one lazily created instance and sends track events as JSON
 * over HTTP. Callers set the account, distinct ID, role info and extra properties first.
 * trackEvent then reads that state, posts one payload to the EventApiUrl setting and afterwards
 * calls trackEventRainbow. That method sends a second, differently shaped payload, but only when
 * an EventAppKey setting is present. Both payloads go through postRequest, which enqueues an
 * asynchronous OkHttp call and only logs the outcome. Extra properties build up across events
 * until clearProperties drops them.
 */
package com.velrario.p15web;

import com.velrario.jxsdk.utils.MyLogger;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.quicksdk.Extend;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件数据类 - 单例模式
 * 全局唯一实例，用于管理账号、应用和设备信息
 */
public class EventData {
    // 单例实例
    private static EventData instance;

    // 成员变量
    private String accountId;
    private String appId;
    private String distinctId;
    /**
     * Created by the first call to either setProperties overload and read by both payloads. While
     * it is null (before any set, or after clearProperties), JSONObject.put removes the properties
     * key from the trackEvent payload and trackEventRainbow skips the merge.
     */
    private JSONObject properties;
    // 角色信息（公共属性，适用于所有事件）
    private String roleId = "";
    /**
     * Empty strings rather than null, so trackEventRainbow can call isEmpty() directly;
     * setRoleInfo turns null arguments into empty strings to keep this true.
     */
    private String serverId = "";

    private String roleName = "";
    /**
     * A level of zero or below means no level, because only values above 0 are sent.
     */
    private int roleLevel = 0;

    /**
     * 私有构造函数，防止外部实例化
     */
    private EventData() {
    }

    /**
     * 获取单例实例
     * 如果实例不存在，则创建它
     * 
     * @return EventData实例
     */
    public static EventData getInstance() {
        // Created on the first call and reused afterwards, so every caller reads and writes the
        // same account, role and property state.
        return instance == null ? (instance = new EventData()) : instance;
    }

    /**
     * 设置属性键值对（String类型）
     * 
     * @param key   属性键
     * @param value 属性值
     */
    public void setProperties(String key, String value) {
        // Both overloads write into the same JSONObject, so a later call with the same key
        // replaces the earlier value whatever its type.
        if (properties == null) {
            properties = new JSONObject();
        }
        try {
            properties.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置属性键值对（int类型）
     * 
     * @param key   属性键
     * @param value 属性值
     */
    public void setProperties(String key, int value) {
        if (properties == null) {
            properties = new JSONObject();
        }
        try {
            properties.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取操作系统信息
     * 
     * @return 操作系统版本字符串
     */
    public String getOS() {
        // For a device whose brand is Xyz on Android 13, this gives "Brand: Xyz,  Android: 13",
        // keeping the two spaces after the comma.
        return String.format("Brand: %s,  Android: %s", Build.BRAND, Build.VERSION.RELEASE);
    }

    /**
     * 获取设备ID（使用QuickSDK）
     * 
     * @return 设备ID字符串
     */
    public String getDeviceId() {
        // Needs VelrarioSDK to already hold an activity. The ID comes from the QuickSDK Extend
        // helper, and trackEvent sends it under the #device_model key.
        return Extend.getInstance().getDeviceID(VelrarioSDK.ins().getActivity());
    }

    /**
     * 获取当前UTC时间字符串
     * 
     * @return UTC时间字符串
     */
    public static String getUTC() {
        String utcTimestamp;
        // Both branches format the current instant in UTC. On API 26 and up, the XXX pattern
        // prints a zero offset as Z, so both outputs end in Z.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZonedDateTime nowUtc = ZonedDateTime.now(ZoneOffset.UTC);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
            utcTimestamp = nowUtc.format(formatter);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date now = new Date();
            utcTimestamp = dateFormat.format(now);
        }
        return utcTimestamp;
    }

    /**
     * 获取当前时间字符串（格式：yyyy-MM-dd HH:mm:ss.SSS）
     * 
     * @return 当前时间字符串，包含毫秒
     */
    public static String getCurrentTimeString() {
        // 获取当前时间
        Date now = new Date();
        // 定义日期时间格式，包含毫秒
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        // 格式化日期时间
        return sdf.format(now);
    }

    /**
     * 获取事件上报时间字符串（格式：yyyy-MM-dd HH:mm:ss）
     * 用于彩虹分析上报
     * 
     * @return 当前时间字符串，不包含毫秒
     */
    public static String getEventTimeString() {
        // 获取当前时间
        Date now = new Date();
        // 定义日期时间格式，不包含毫秒
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // 格式化日期时间
        return sdf.format(now);
    }

    /**
     * 获取网络类型
     *
     * @param context 上下文
     * @return 网络类型字符串（如：WIFI、CELLULAR、ETHERNET、NONE、UNKNOWN）
     */
    public static String getNetworkType(Context context) {
        // UNKNOWN comes back only when there is no ConnectivityManager. NONE covers no active
        // network, no capabilities, or a transport other than Wi-Fi, cellular or Ethernet.
        String networkType = "UNKNOWN";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return networkType;
        }

        Network network = cm.getActiveNetwork();
        if (network == null) {
            return "NONE";
        }

        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        if (capabilities == null) {
            return "NONE";
        }

        // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports is
        // reported as WIFI.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            networkType = "WIFI";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return "CELLULAR";
            }

            // Without READ_PHONE_STATE the radio type is never queried, and the result stays the
            // generic CELLULAR.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return "CELLULAR";
            }

            // Maps the radio type to a generation label. For example, NETWORK_TYPE_LTE gives 4G
            // and NETWORK_TYPE_HSPAP gives 3G. Any type not listed, including IDEN and UNKNOWN,
            // falls back to CELLULAR.
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    networkType = "5G";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    networkType = "CELLULAR";
            }
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            networkType = "ETHERNET";
        } else {
            networkType = "NONE";
        }

        return networkType;
    }

    /**
     * 生成有序UUID
     * 使用时间戳+随机UUID的方式生成，确保UUID按时间顺序排列
     * 格式：时间戳部分（补零到16位）+ 随机UUID后12位
     * 例如：0000018d07c28a5f-0123456789ab
     * 
     * @return 有序的UUID字符串
     */
    public static String generateOrderedUUID() {
        // 获取当前时间戳（毫秒级）
        long timestamp = System.currentTimeMillis();
        // 生成随机UUID
        UUID randomUuid = UUID.randomUUID();
        // 格式化时间戳为16位十六进制（补零）
        String timestampHex = String.format("%016x", timestamp);
        // 取随机UUID的后12位
        String randomPart = randomUuid.toString().substring(24);
        // 组合成有序UUID
        return String.format("%s-%s", timestampHex, randomPart);
    }

    /**
     * 上报事件，随后再上报到彩虹
     * 
     * @param eventName 事件名称
     */
    public static void trackEvent(String eventName) {
        // Fields are read at call time, so setAccountId, setDistinctId and setProperties must be
        // called before this for their values to be sent.
        EventData eventData = getInstance();
        JSONObject jsonObject = new JSONObject();
        try {
            // #app_id comes from the EventAppID setting, not from the appId field that setAppId
            // writes.
            String appid = InitConfig.getSetting("EventAppID");

            jsonObject.put("#account_id", eventData.getAccountId());
            jsonObject.put("#uuid", generateOrderedUUID());
            jsonObject.put("#app_id", appid);
            // #time uses the device's default time zone and includes milliseconds; it is not the
            // UTC form that getUTC produces.
            jsonObject.put("#time", getCurrentTimeString());
            jsonObject.put("#distinct_id", eventData.getDistinctId());
            jsonObject.put("#os", eventData.getOS());
            jsonObject.put("#device_model", eventData.getDeviceId());
            jsonObject.put("properties", eventData.getProperties());
            jsonObject.put("#event_name", eventName);
            jsonObject.put("#type", "track");

            String url = InitConfig.getSetting("EventApiUrl");
            // Exceptions from building the JSON or the request are caught below. Network failures
            // show up later, only in postRequest's callback log.
            postRequest(url, jsonObject.toString());
        } catch (Exception exception) {
            MyLogger.e("PostEvent 构建事件JSON失败: " + exception.getMessage() + ", EventName: " + eventName);
            exception.printStackTrace();
        }
        // Called after the try/catch, so the second report is still attempted when the first could
        // not be built.
        trackEventRainbow(eventName);
    }

    /**
     * 上报事件到彩虹
     * 
     * @param eventName 事件名称
     */
    public static void trackEventRainbow(String eventName) {
        // 没有配置彩虹上报 app_key 就不上报
        EventData eventData = getInstance();
        String rainbowAppKey = InitConfig.getSetting("EventAppKey");
        // A null or empty EventAppKey skips this report entirely, and nothing is logged.
        if (rainbowAppKey == null || rainbowAppKey.isEmpty()) {
            return;
        }
        try {
            // 构建properties对象
            JSONObject propertiesJson = new JSONObject();
            // The SDK's versionName is sent as both the library version and the app version.
            String version = VelrarioSDK.ins().versionName;
            propertiesJson.put("$lib", "android");
            propertiesJson.put("$lib_version", version);
            propertiesJson.put("$os", "android");
            propertiesJson.put("$os_version", "Android " + Build.VERSION.RELEASE);
            // $device_id carries the distinct ID here, and $device_model is Build.MODEL;
            // trackEvent instead sends the QuickSDK device ID as #device_model.
            propertiesJson.put("$device_id", eventData.getDistinctId());
            propertiesJson.put("$device_model", Build.MODEL);
            propertiesJson.put("$app_version", version);
            propertiesJson.put("$channel", InitConfig.getSetting("Platform"));

            // 添加角色信息字段（公共属性，可选，只在非空时添加）
            if (!eventData.roleId.isEmpty()) {
                propertiesJson.put("$role_id", eventData.roleId);
            }
            if (!eventData.serverId.isEmpty()) {
                propertiesJson.put("$server_id", eventData.serverId);
            }
            if (!eventData.roleName.isEmpty()) {
                propertiesJson.put("$role_name", eventData.roleName);
            }
            if (eventData.roleLevel > 0) {
                propertiesJson.put("$role_level", eventData.roleLevel);
            }

            // 添加其他properties属性
            JSONObject props = eventData.getProperties();
            if (props != null) {
                // Custom properties are copied after the built-in keys, so a custom key named like
                // one of them, such as $channel, replaces the built-in value.
                Iterator<String> keys = props.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    propertiesJson.put(key, props.get(key));
                }
            }

            // 构建单个事件对象（不是数组）
            JSONObject eventObj = new JSONObject();
            eventObj.put("$account_id", eventData.getAccountId());
            eventObj.put("$distinct_id", eventData.getDistinctId());
            eventObj.put("$type", "track");
            eventObj.put("$event_time", getEventTimeString());
            eventObj.put("$event_name", eventName);
            eventObj.put("properties", propertiesJson);

            // 构建 data 数组（包含一个事件对象）
            JSONArray dataArray = new JSONArray();
            // The endpoint expects a data array; this method always puts exactly one event in it.
            dataArray.put(eventObj);

            // 构建完整的请求包
            JSONObject fullRequest = new JSONObject();
            fullRequest.put("appKey", rainbowAppKey);
            fullRequest.put("data", dataArray);

            String debugKey = InitConfig.getSetting("EventDebug");
            String urlKey;
            // Only the exact string "1" selects EventDebugUrl. Any other value, or a missing
            // setting, uses EventReportUrl.
            if ("1".equals(debugKey)) {
                urlKey = "EventDebugUrl";
            } else {
                urlKey = "EventReportUrl";
            }
            String url = InitConfig.getSetting(urlKey);
            postRequest(url, fullRequest.toString());
        } catch (Exception e) {
            MyLogger.e("PostEvent(彩虹) 构建事件JSON失败: " + e.getMessage() + ", EventName: " + eventName);
            e.printStackTrace();
        }
    }

    /**
     * 发送POST请求
     * 
     * @param url  请求URL
     * @param json JSON字符串
     */
    public static void postRequest(String url, String json) throws IOException {
        // A new client is built for each call, with retry on connection failure turned off, so a
        // failed connection is not silently retried.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false) // 设置不进行失败重试
                .build();
        System.out.println("PostEvent URL: " + url + ", Body: " + json);
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        // enqueue returns at once and the callback runs later on an OkHttp thread, so callers
        // never learn whether the event arrived.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLogger.e("PostEvent 请求失败: " + e.getMessage() + ", URL: " + url);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // On success, string() reads the whole body and consumes it. Otherwise only the
                // status message is printed and the response is closed.
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    System.out.println("PostEvent 请求URL:" + url + "成功: " + responseBody);
                } else {
                    System.out.println("PostEvent 请求失败: " + response.message());
                    response.close();
                }
            }
        });
    }

    /**
     * 清空properties属性
     */
    public void clearProperties() {
        // Setting null instead of emptying the object means the next setProperties call starts a
        // new JSONObject. An object already returned by getProperties keeps its contents.
        properties = null;
    }

    /**
     * 获取账号ID
     * 
     * @return 账号ID
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * 获取应用ID
     * 
     * @return 应用ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取设备标识
     * 
     * @return 设备标识
     */
    public String getDistinctId() {
        return distinctId;
    }

    /**
     * 获取属性JSON对象
     * 
     * @return 属性JSON对象
     */
    public JSONObject getProperties() {
        // Returns the live object rather than a copy, so a caller's changes to it appear in later
        // events.
        return properties;
    }

    /**
     * 设置账号ID
     * 
     * @param accountId 账号ID
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * 设置应用ID
     * 
     * @param appId 应用ID
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 设置设备标识
     * 
     * @param distinctId 设备标识
     */
    public void setDistinctId(String distinctId) {
        this.distinctId = distinctId;
    }

    /**
     * 设置角色信息（公共方法，适用于所有事件）
     * 
     * @param serverId 服务器ID
     * @param roleId   角色ID
     * @param roleName 角色名
     * @param roleLevel 角色等级
     */
    public void setRoleInfo(String serverId, String roleId, String roleName, int roleLevel) {
        // Null arguments become empty strings so the isEmpty checks in trackEventRainbow never
        // meet null; roleLevel is stored exactly as given.
        this.serverId = serverId != null ? serverId : "";
        this.roleId = roleId != null ? roleId : "";
        this.roleName = roleName != null ? roleName : "";
        this.roleLevel = roleLevel;
    }
}
