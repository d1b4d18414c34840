package com.velrario.p15web.sensitive;

import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * H5 → 原生桥接入口的敏感词处理静态封装类。
 * <p>
 * 该类负责：
 * <ol>
 *   <li>把 JS 传入的上下文 + 文本组装成 {@link SensitiveWordRequest}。</li>
 *   <li>调用 {@link SensitiveWordApi#replace} 发起异步检测。</li>
 *   <li>将检测结果封装成 JS 可处理的格式，
 *       通过 {@link GameBridgeAgent#sendSensitiveWordBack(String)} 返回给游戏。</li>
 * </ol>
 * <p>
 * <b>JS 入参示例：</b>
 * <pre>
 * {
 *     "callbackId": "1",
 *     "server_id":  "1",
 *     "user_id":    "10000001",
 *     "role_id":    "900001",
 *     "role_name":  "昵称",
 *     "role_lv":    10,
 *     "role_vip":   5,
 *     "role_power": "25000",
 *     "create_time":1627101651,
 *     "text":       "待检测文本"
 * }
 * </pre>
 *
 * <p><b>JS 出参示例：</b>
 * <pre>
 * {
 *     "callbackId": "1",
 *     "code":      1,                 // 1=含敏感词(is_illegal 为 true)，0=其它
 *     "api_code":  0,                 // 接口返回的 code：0 表示成功；本地出错时为 SensitiveWordApi 的错误码
 *     "msg":       "success",         // 接口返回的消息或本地错误描述
 *     "is_illegal": true,             // 是否含敏感词
 *     "origin_text": "待检测文本",     // 成功时为接口返回的原文，否则为传入的文本
 *     "replace_text":"待检测****",    // 成功且接口给出替换文本时为替换文本，否则为传入的文本
 *     "sensitive_word": ["敏感词"]
 * }
 * </pre>
 */
public class SensitiveWordBridge {

    private SensitiveWordBridge() {
    }

    /**
     * 处理来自 JS 的文本检测请求。
     *
     * @param params JS 下发的 JSON 字符串。
     */
    public static void checkFromJS(String params) {
        MyLogger.i("敏感词:JS请求检测 " + params);

        // This stays "" if parsing fails, so a reply for unparseable input carries an empty
        // callbackId.
        String callbackId = "";
        final SensitiveWordRequest request;
        try {
            // Null input is parsed as "", which throws and leads to the parameter-error reply
            // below.
            JSONObject json = new JSONObject(params == null ? "" : params);
            //获取回调ID
            callbackId = json.optString("callbackId", "");
            // Missing fields become "" or 0. A create_time of 0 makes toJson use the current time.
            request = new SensitiveWordRequest()
                    .setServerId(json.optString("server_id", ""))
                    .setUserId(json.optString("user_id", ""))
                    .setRoleId(json.optString("role_id", ""))
                    .setRoleName(json.optString("role_name", ""))
                    .setRoleLv(json.optInt("role_lv", 0))
                    .setRoleVip(json.optInt("role_vip", 0))
                    .setRolePower(json.optString("role_power", ""))
                    .setCreateTime(json.optLong("create_time", 0))
                    .setText(json.optString("text", ""));
        } catch (Exception e) {
            MyLogger.e("敏感词:JS参数解析失败 " + e.getMessage() + ", params=" + params);
            // 上下文都没构建起来,以参数错误回包
            callbackToJS("", SensitiveWordResult.error(SensitiveWordApi.CODE_PARAM_ERROR, "参数解析失败"), "");
            return;
        }

        // This is a final copy so the anonymous listener can capture it.
        final String callbackIdTemp = callbackId;
        // This is captured before the request is sent and is used as the fallback for origin_text
        // and replace_text when the call fails.
        final String originText = request.getText();
        SensitiveWordApi.replace(request, new VelraRioCallBackListener<SensitiveWordResult>() {
            @Override
            public void onCallback(SensitiveWordResult result) {
                callbackToJS(callbackIdTemp, result, originText);
            }
        });
    }

    /**
     * 把检测结果回调给游戏。
     */
    private static void callbackToJS(final String callbackId, final SensitiveWordResult result, String originText) {
        String payload;
        try {
            JSONArray sensitiveArray = new JSONArray();
            // Local error results have an empty list, so this array is then empty.
            for (String word : result.sensitiveWord) {
                sensitiveArray.put(word);
            }
            JSONObject out = new JSONObject();
            out.put("callbackId", callbackId == null ? "" : callbackId);
            out.put("code", result.isIllegal ? 1 : 0);      // 1=含敏感词，0=其它
            out.put("api_code", result.code);               // 接口返回的code，本地出错时为本地错误码
            out.put("msg", result.msg != null ? result.msg : "");
            out.put("is_illegal", result.isIllegal);     // 是否存在敏感词
            out.put("origin_text", result.isSuccess() ? result.originText : originText);// 成功时为接口返回的原文，否则为传入的文本
            out.put("replace_text", result.getSafeText(originText)); // 替换后文本，无替换文本时为传入的文本
            out.put("sensitive_word", sensitiveArray);         // 敏感词数组
            payload = out.toString();
        } catch (Exception e) {
            MyLogger.e("敏感词:构建JS回调失败 " + e.getMessage());
            // If building the payload fails, the game gets no reply for this callbackId.
            return;
        }
        MyLogger.i("敏感词:回调游戏 " + payload);
        // Reached on the calling thread for parse errors, and on the main thread for results from
        // SensitiveWordApi.
        GameBridgeAgent.ins().sendSensitiveWordBack(payload);
    }
}
