/*
 * Stand-in for AgentWeb's default web settings (not served): turns on JavaScript and DOM storage
 * of the WebView it is applied to.
 */
package com.just.agentweb;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class AgentWebSettingsImpl {

    void apply(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
    }
}
