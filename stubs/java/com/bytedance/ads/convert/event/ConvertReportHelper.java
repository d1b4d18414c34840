// Stand-in for the ByteDance (Ocean Engine) ad-conversion SDK (not available here): conversion events, only logged.
package com.bytedance.ads.convert.event;

import android.util.Log;

/**
 * Each event becomes one info log line under BDConvertStub, and nothing is validated or sent
 * anywhere.
 */
public class ConvertReportHelper {
    private static final String TAG = "BDConvertStub";

    public static void onEventRegister(String method, boolean isSuccess) {
        Log.i(TAG, "onEventRegister method=" + method + " success=" + isSuccess);
    }

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount,
                                       String ttOpenId) {
        Log.i(TAG, "onEventPurchase type=" + contentType + " name=" + contentName + " id=" + contentId
                + " number=" + contentNumber + " channel=" + paymentChannel + " currency=" + currency
                + " success=" + isSuccess + " amount=" + currencyAmount + " ttOpenId=" + ttOpenId);
    }
}
