// Stand-in for the QuickSDK channel SDK (not available here): generic callback.
package com.quicksdk;

public interface BaseCallBack {
    void onSuccess(Object... args);

    void onFailed(Object... args);
}
