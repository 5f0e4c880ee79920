/*
 * Stand-in for Fabric Crashlytics (not served): the crash-report service can't be had, so a reported
 * exception is written to the Android log instead of being sent.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Reported exception", throwable);
    }
}
