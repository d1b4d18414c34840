// Stand-in for the QuickSDK channel SDK (not available here): exit result.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
