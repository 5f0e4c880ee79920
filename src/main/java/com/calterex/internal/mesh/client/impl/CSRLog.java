/*
 * Debug logging of the mesh client, written to the Android log.
 */
package com.calterex.internal.mesh.client.impl;

import android.util.Log;

final class CSRLog {
    private CSRLog() {
    }

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
