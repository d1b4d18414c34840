// Stand-in for the GDT (Tencent) ad SDK (not available here): init and start, which always succeeds.
package com.qq.e.comm.managers;

import android.content.Context;
import android.util.Log;

public class GDTAdSdk {

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    public static void initWithoutStart(Context context, String appId) {
        Log.i("GDTStub", "initWithoutStart appId=" + appId);
    }

    public static void start(OnStartListener listener) {
        Log.i("GDTStub", "start -> onStartSuccess");
        listener.onStartSuccess();
    }
}
