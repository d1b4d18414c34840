// Stand-in for the QuickSDK channel SDK (not available here): sign-in. No account server exists here:
// uid = "stub_" + the device's ANDROID_ID ("unknown" if it has none), name = "玩家" + its last 4 chars, token = a fresh random UUID per login (nothing checks it).
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;

import java.util.UUID;

public class User {
    private static final String TAG = QuickSDK.TAG;
    private static final User INSTANCE = new User();

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        String deviceId = Extend.getInstance().getDeviceID(activity);
        if (deviceId == null || deviceId.isEmpty()) deviceId = "unknown";
        String tail = deviceId.length() > 4 ? deviceId.substring(deviceId.length() - 4) : deviceId;
        UserInfo user = new UserInfo("stub_" + deviceId, "玩家" + tail, UUID.randomUUID().toString());
        LoginNotifier n = QuickSDK.getInstance().loginNotifier;
        QuickSDK.answer(n, "login -> LoginNotifier.onSuccess uid=" + user.getUID(), () -> n.onSuccess(user));
    }

    public void logout(Activity activity) {
        LogoutNotifier n = QuickSDK.getInstance().logoutNotifier;
        QuickSDK.answer(n, "logout -> LogoutNotifier.onSuccess", () -> n.onSuccess());
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreateRole) {
        Log.i(TAG, "setGameRoleInfo isCreateRole=" + isCreateRole + " " + roleInfo);
    }
}
