// Stand-in for the QuickSDK channel SDK (not available here): its splash screen, shows the background colour then hands over.
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public abstract class QuickSdkSplashActivity extends Activity {

    public abstract void onSplashStop();

    public abstract int getBackgroundColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        Log.i(QuickSDK.TAG, "splash shown, color=" + Integer.toHexString(getBackgroundColor()));
        // Posted so the activity is fully up before the app moves on
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i(QuickSDK.TAG, "splash stop");
            onSplashStop();
        });
    }
}
