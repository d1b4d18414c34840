// Stand-in for the ByteDance (Ocean Engine) ad-conversion SDK (not available here): its config.
package com.bytedance.ads.convert.config;

public class BDConvertConfig {
    private boolean enableLog;

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    @Override
    public String toString() {
        return "BDConvertConfig{enableLog=" + enableLog + "}";
    }
}
