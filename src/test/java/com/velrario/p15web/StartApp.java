package com.velrario.p15web;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.velrario.jxsdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README): starts the app as Android would, agrees where it asks, lets the
 * startup steps run and prints what the screen shows. Not part of the normal test run.
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() {
        StartSplash splash = Robolectric.buildActivity(StartSplash.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("StartSplash finished: " + splash.isFinishing() + ", opens " + next.getComponent().getClassName());
        launch();
        System.out.println("privacy dialog agreed, MainActivity started");
        // the SDK's own agreement page, when it shows
        pump(() -> activity.findViewById(R.id.btn_agree_confirm) != null || webUrl() != null);
        if (activity.findViewById(R.id.btn_agree_confirm) != null) {
            System.out.println("agreement page shown, tapping confirm");
            activity.findViewById(R.id.btn_agree_confirm).performClick();
        }
        pump(() -> webUrl() != null);
        pump(() -> false == activity.findViewById(com.velrario.p15web.R.id.img_back).isShown());
        System.out.println("==== screen ====");
        System.out.print(describe(activity.getWindow().getDecorView(), ""));
        AlertDialog dialog = latestAlert();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        System.out.println("game WebView loaded: " + webUrl());
    }
}
