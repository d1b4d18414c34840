/*
 * Carries the outcome of one replace call, built either from a server reply by fromJson or from a
 * local failure by error. Success means code 0 and nothing else. The default of -1 keeps a fresh
 * or error instance from counting as success. getSafeText uses that flag to choose between the
 * replacement text and a caller fallback.
 */
package com.velrario.p15web.sensitive;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生敏感词替换结果。
 */
public class SensitiveWordResult {

    /**
     * 0 表示成功;非 0 视为失败
     */
    public            int          code          = -1;
    /**
     * 服务端返回 msg;本地错误时为异常描述
     */
    public            String       msg           = "";
    public            String       originText    = "";
    /**
     * 替换后的文本
     */
    public            String       replaceText   = "";
    /**
     * This list is non-null after construction. fromJson adds only non-empty entries, and error
     * leaves it empty.
     */
    public  List<String> sensitiveWord = new ArrayList<>();
    /**
     * 服务端判定的是否为违规文本(data.is_illegal=true)
     */
    public            boolean      isIllegal     = false;

    public String getSafeText(String fallback) {
        // Falls back on any failure or an empty replacement. For example, code 0 with replace_text
        // "" returns the fallback, and code -1004 returns it whatever replaceText holds.
        if (this.isSuccess() && this.replaceText != null && !this.replaceText.isEmpty()) {
            return this.replaceText;
        }
        return fallback;
    }

    /**
     * 构造一个本地错误结果。
     *
     * @param code 错误码
     * @param msg  错误描述
     */
    static SensitiveWordResult error(int code, String msg) {
        SensitiveWordResult r = new SensitiveWordResult();
        r.code = code;
        r.msg = msg == null ? "" : msg;
        return r;
    }

    /**
     * 根据服务端响应 json 构造结果
     */
    static SensitiveWordResult fromJson(JSONObject json) {
        SensitiveWordResult result = new SensitiveWordResult();
        // A reply without a code reads as -1, so it is treated as a failure.
        result.code = json.optInt("code", -1);
        result.msg = json.optString("msg", "");

        // Without a data object the text fields stay "", isIllegal stays false and the list stays
        // empty.
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            result.originText = data.optString("origin_text", "");
            result.replaceText = data.optString("replace_text", "");
            result.isIllegal = data.optBoolean("is_illegal", false);
            JSONArray words = data.optJSONArray("sensitive_word");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    // Missing or empty entries are skipped, so the list holds only non-empty
                    // words.
                    String w = words.optString(i, null);
                    if (w != null && !w.isEmpty()) {
                        result.sensitiveWord.add(w);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "SensitiveWordResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", isIllegal=" + isIllegal +
                ", replaceText='" + replaceText + '\'' +
                ", sensitiveWord=" + sensitiveWord +
                '}';
    }

    public boolean isSuccess() {
        return this.code == 0;
    }
}
