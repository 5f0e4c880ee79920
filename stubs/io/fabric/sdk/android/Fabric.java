/*
 * Stand-in for the Fabric SDK entry point (not served): there is no report service to start here;
 * Crashlytics.logException writes to the Android log on its own.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
    }
}
