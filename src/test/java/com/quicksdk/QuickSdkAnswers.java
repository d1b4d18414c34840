package com.quicksdk;

/**
 * Test-only access to the notifiers the app registered on the QuickSDK stand-in, so a test can
 * deliver answers the stand-in never gives (a paid order, a logout from the SDK side).
 */
public final class QuickSdkAnswers {
    public static QuickSDK sdk() {
        return QuickSDK.getInstance();
    }

    public static com.quicksdk.notifier.LoginNotifier login() {
        return sdk().loginNotifier;
    }

    public static com.quicksdk.notifier.SwitchAccountNotifier switchAccount() {
        return sdk().switchAccountNotifier;
    }

    public static void paid(String sdkOrderId, String cpOrderId) {
        sdk().payNotifier.onSuccess(sdkOrderId, cpOrderId, "");
    }

    public static void logoutFromSdk() {
        sdk().logoutNotifier.onSuccess();
    }

    public static void initFailed() {
        sdk().initNotifier.onFailed("init error", "trace");
    }
}
