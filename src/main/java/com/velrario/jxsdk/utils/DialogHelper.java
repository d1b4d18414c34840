/*
 * Wraps AlertDialog.Builder in one call that builds, shows and returns a two-button dialog.
 */
package com.velrario.jxsdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * 系统样式的对话框
 */
public class DialogHelper {

    /**
     * 两个按钮的确认框，只能通过按钮关闭
     */
    public static AlertDialog Confirm(Activity activity, String title, String message,
                                      String positiveText, DialogInterface.OnClickListener positive,
                                      String negativeText, DialogInterface.OnClickListener negative) {
        // setCancelable(false) stops back presses and outside touches from closing it. AlertDialog
        // still dismisses it after either button is pressed, even when that button's listener is
        // null.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
