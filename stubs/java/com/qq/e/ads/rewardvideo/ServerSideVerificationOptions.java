// Stand-in for the GDT (Tencent) ad SDK (not available here): server-side verification data, only logged.
package com.qq.e.ads.rewardvideo;

/**
 * Builder fields that are never set stay null, and the built object exposes its values only
 * through toString.
 */
public class ServerSideVerificationOptions {
    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(String userId, String customData) {
        this.userId = userId;
        this.customData = customData;
    }

    @Override
    public String toString() {
        return "SSV{userId=" + userId + ", customData=" + customData + "}";
    }

    public static class Builder {
        private String userId;
        private String customData;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(userId, customData);
        }
    }
}
