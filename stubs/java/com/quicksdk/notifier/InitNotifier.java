// Stand-in for the QuickSDK channel SDK (not available here): init result.
package com.quicksdk.notifier;

public interface InitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
