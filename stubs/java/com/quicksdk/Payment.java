// Stand-in for the QuickSDK channel SDK (not available here): billing. No payment service exists here,
// so every order is answered unpaid (PayNotifier.onFailed); only test code may deliver a paid answer.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.PayNotifier;

public class Payment {
    private static final Payment INSTANCE = new Payment();

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        PayNotifier n = QuickSDK.getInstance().payNotifier;
        String cpOrderID = orderInfo.getCpOrderID();
        QuickSDK.answer(n, "pay " + orderInfo + " " + roleInfo + " -> PayNotifier.onFailed",
                () -> n.onFailed("-1", "支付不可用(本地替身)", cpOrderID));
    }
}
