// Stand-in for the QuickSDK channel SDK (not available here): device id and channel extension calls.
package com.quicksdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Every extension query is answered as unsupported: isFunctionSupported gives false, callFunction
 * gives an empty string, and uploadNode only logs.
 */
public class Extend {
    private static final String TAG = QuickSDK.TAG;
    private static final Extend INSTANCE = new Extend();

    public static Extend getInstance() {
        return INSTANCE;
    }

    // The device's ANDROID_ID
    public String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "getDeviceID -> " + id);
        return id;
    }

    public boolean isFunctionSupported(int funcType) {
        Log.i(TAG, "isFunctionSupported " + funcType + " -> false");
        return false;
    }

    public String callFunction(Activity activity, int funcType) {
        Log.i(TAG, "callFunction " + funcType + " -> \"\"");
        return "";
    }

    public void uploadNode(Activity activity, String node, String data, String gameOpenId) {
        Log.i(TAG, "uploadNode " + node + " " + data + " openId=" + gameOpenId);
    }
}
