/*
 * Stand-in for com.flurry.android.FlurryAgent, the Flurry Analytics SDK, which is not served here.
 * It has only the four static calls the app makes, and it only logs them; nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void setReportLocation(boolean reportLocation) {
        Log.d(TAG, "setReportLocation " + reportLocation);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession " + context.getClass().getName());
    }

    public static void onError(String errorId, String message, Throwable exception) {
        Log.d(TAG, "onError " + errorId + ": " + message, exception);
    }
}
