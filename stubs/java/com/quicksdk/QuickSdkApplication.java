// Stand-in for the QuickSDK channel SDK (not available here): its Application base class.
package com.quicksdk;

import android.app.Application;
import android.util.Log;

public class QuickSdkApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(QuickSDK.TAG, "QuickSdkApplication.onCreate");
    }
}
