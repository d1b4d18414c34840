// Stand-in for the QuickSDK channel SDK (not available here): the order API host; empty here, set by tests (e.g. a MockWebServer URL).
package com.quickgamesdk.constant;

public class Constant {
    public static String HOST = "";
}
