package com.velrario.jxsdk.werb.permissionschecker;

import android.text.TextUtils;

public class PermissionsUtils {

    /**
     * 字符串只要为 空指针 长度0 或者""字符串都将返回true
     *
     * @param str 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String str) {
        // Both null and "" count as empty; a whitespace-only string does not.
        if (TextUtils.isEmpty(str)) {
            return true;
        }
        return false;
    }
}
