/*
 * Splash screen with a white background that opens MainActivity when the QuickSdk splash ends,
 * then finishes itself.
 */
package com.velrario.p15web;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class StartSplash extends QuickSdkSplashActivity {

    // 启动页结束后跳转主界面
    @Override
    public void onSplashStop() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing takes the splash off the back stack.
        finish();
    }

    // 启动页背景颜色，0xAARRGGBB格式的int值，此处为白色
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }
}
