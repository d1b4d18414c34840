// Stand-in for the QuickSDK channel SDK (not available here): pay result.
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams);

    void onCancel(String cpOrderID);

    void onFailed(String errorCode, String message, String cpOrderID);
}
