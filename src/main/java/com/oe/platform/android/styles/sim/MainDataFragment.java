/*
 * Builds the local asset URL for the main data web page that SimBrowserFragment loads. The query
 * is a JSON object that holds the network id, the comma-joined short ids, a time range, the
 * account's access token and a language code. With no network or no short ids, the page pops
 * itself and returns an empty string. The cache map is cleared when the view is destroyed.
 */
package com.oe.platform.android.styles.sim;

import app.account.AccountManager;

import com.oe.platform.android.constant.Global;
import com.ws.up.frame.network.GlobalNetwork;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kotlin.collections.CollectionsKt;

public final class MainDataFragment extends SimBrowserFragment {
    private HashMap cache;

    @Override
    protected String buildMallUrl() {
        // Prefers the network already set on the fragment and falls back to the current network.
        GlobalNetwork network = this.network;
        if (network == null) {
            network = getCurrentNetwork();
        }
        ArrayList shortIds = network != null ? network.getAllShortIds() : null;
        if (shortIds == null) {
            popBackStackSafely();
            return "";
        }

        // Joins every short id with commas and no prefix or suffix; a limit of -1 means the list
        // is never cut off with "...".
        String shortIdsStr = CollectionsKt.joinToString(shortIds, ",", "", "", -1, "...", null);

        Date toDate = new Date();
        toDate.setHours(23);
        toDate.setMinutes(59);
        toDate.setSeconds(59);
        // toDate is today at 23:59:59 local time, and the start is 3 * 24 * 3600 * 1000 =
        // 259,200,000 ms earlier (about 23:59:59 three days ago); the product still fits in an
        // int.
        long fromUtc = toDate.getTime() - 3 * 24 * 3600 * 1000;
        long toUtc = toDate.getTime();
        StringBuilder builder = new StringBuilder()
                .append("file:///android_asset/dist/index.html?")
                .append("{\"isMobile\":true,\"netId\":\"").append(network.getLocalId())
                .append("\",\"shortIds\"").append(":\"").append(shortIdsStr)
                .append("\",\"range\":{\"start\":").append(fromUtc)
                .append(",\"end\":").append(toUtc)
                .append("},\"")
                .append("accessToken\":\"");

        AccountManager account = AccountManager.getInstance();
        builder.append(account.getAccessToken()).append("\",\"lang\":\"");
        Global.LanguageOption option = Global.languageOptions.get(Global.getLanguage());
        Locale locale;
        String language;
        // Uses the chosen option's locale language and falls back to the device's default language
        // when the option, its locale or the language is null.
        if (option == null || (locale = option.locale) == null || (language = locale.getLanguage()) == null) {
            language = Locale.getDefault().getLanguage();
        }
        return builder.append(language)
                .append("\"}#/mainData")
                .toString();
    }

    public void clearCache() {
        if (this.cache != null) {
            this.cache.clear();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the base class has torn down the view, so the map is emptied on every view
        // destruction.
        this.clearCache();
    }
}
