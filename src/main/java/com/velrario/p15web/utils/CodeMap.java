package com.velrario.p15web.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 远程配置解码：config.json 为 UTF-8 JSON 的 Base64 文本。
 */
public class CodeMap {

    // 非法 Base64 抛 IllegalArgumentException，由调用方计入重试
    public static String B2A(String text) {
        byte[] data = Base64.decode(text.trim(), Base64.DEFAULT);
        return new String(data, StandardCharsets.UTF_8);
    }
}
