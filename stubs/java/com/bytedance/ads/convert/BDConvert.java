// Stand-in for the ByteDance (Ocean Engine) ad-conversion SDK (not available here): init, only logged.
package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bytedance.ads.convert.config.BDConvertConfig;

public class BDConvert {
    public static final BDConvert INSTANCE = new BDConvert();

    public void init(Context context, BDConvertConfig config, Activity activity) {
        Log.i("BDConvertStub", "init " + config);
    }
}
