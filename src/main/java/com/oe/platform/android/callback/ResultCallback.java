/*
 * Receives the outcome code of ResponseParser.parseResponse: the reply's own error code, or the
 * parser's code for a reply it cannot read (bad status, empty or malformed body, no code).
 */
package com.oe.platform.android.callback;

public interface ResultCallback {

    void onResult(int code);
}
