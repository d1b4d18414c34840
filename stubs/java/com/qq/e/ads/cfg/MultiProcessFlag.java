// Stand-in for the GDT (Tencent) ad SDK (not available here): multi-process switch, only logged.
package com.qq.e.ads.cfg;

import android.util.Log;

public class MultiProcessFlag {

    public static void setMultiProcess(boolean multiProcess) {
        Log.i("GDTStub", "setMultiProcess " + multiProcess);
    }
}
