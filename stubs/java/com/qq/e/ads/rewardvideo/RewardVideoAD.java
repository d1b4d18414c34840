// Stand-in for the GDT (Tencent) ad SDK (not available here): a rewarded video that loads at once and, when shown,
// runs show → expose → reward (transId = a fresh UUID) → complete → close on the main looper. No ad is played.
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RewardVideoAD {
    private static final String TAG = "GDTStub";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String posId;
    private final RewardVideoADListener listener;
    private boolean loaded = false;

    public RewardVideoAD(Activity activity, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
        Log.i(TAG, "new RewardVideoAD posId=" + posId);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        Log.i(TAG, "setServerSideVerificationOptions " + options);
    }

    public void loadAD() {
        Log.i(TAG, "loadAD posId=" + posId);
        main.post(() -> {
            loaded = true;
            Log.i(TAG, "onADLoad / onVideoCached posId=" + posId);
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        Log.i(TAG, "isValid -> " + loaded);
        return loaded;
    }

    public void showAD(Activity activity) {
        Log.i(TAG, "showAD posId=" + posId);
        main.post(() -> {
            Map<String, Object> reward = new HashMap<>();
            reward.put("transId", UUID.randomUUID().toString());
            Log.i(TAG, "onADShow / onADExpose / onReward " + reward + " / onVideoComplete / onADClose");
            listener.onADShow();
            listener.onADExpose();
            listener.onReward(reward);
            listener.onVideoComplete();
            listener.onADClose();
        });
    }
}
