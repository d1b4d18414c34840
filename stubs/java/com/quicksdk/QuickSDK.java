// Stand-in for the QuickSDK channel SDK (not available here): holds the notifiers the other stand-ins answer through.
package com.quicksdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {
    static final String TAG = "QuickSDKStub";
    private static final QuickSDK INSTANCE = new QuickSDK();

    // Package-private so tests in com.quicksdk can answer through them (e.g. a paid PayNotifier.onSuccess)
    InitNotifier initNotifier;
    LoginNotifier loginNotifier;
    LogoutNotifier logoutNotifier;
    SwitchAccountNotifier switchAccountNotifier;
    PayNotifier payNotifier;
    ExitNotifier exitNotifier;

    public static QuickSDK getInstance() {
        return INSTANCE;
    }

    public void setInitNotifier(InitNotifier n) {
        Log.i(TAG, "setInitNotifier");
        initNotifier = n;
    }

    public void setLoginNotifier(LoginNotifier n) {
        Log.i(TAG, "setLoginNotifier");
        loginNotifier = n;
    }

    public void setLogoutNotifier(LogoutNotifier n) {
        Log.i(TAG, "setLogoutNotifier");
        logoutNotifier = n;
    }

    public void setSwitchAccountNotifier(SwitchAccountNotifier n) {
        Log.i(TAG, "setSwitchAccountNotifier");
        switchAccountNotifier = n;
    }

    public void setPayNotifier(PayNotifier n) {
        Log.i(TAG, "setPayNotifier");
        payNotifier = n;
    }

    public void setExitNotifier(ExitNotifier n) {
        Log.i(TAG, "setExitNotifier");
        exitNotifier = n;
    }

    // This stand-in has no exit dialog of its own
    public boolean isShowExitDialog() {
        Log.i(TAG, "isShowExitDialog -> false");
        return false;
    }

    // Answers come later on the main thread, as the real SDK's do; a missing notifier is logged
    static void answer(Object notifier, String what, Runnable r) {
        if (notifier == null) {
            Log.w(TAG, what + ": no notifier set");
            return;
        }
        Log.i(TAG, what);
        new Handler(Looper.getMainLooper()).post(r);
    }
}
