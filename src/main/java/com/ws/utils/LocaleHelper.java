/*
 * Looks up string resources by name in a chosen locale and checks network availability, both
 * through OrmManager.context. When supportedLocales is non-empty, getString first narrows the
 * requested locale to a supported one. It then switches the shared Resources configuration to that
 * locale before resolving the key, so the change stays in effect for later resource lookups.
 */
package com.ws.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

@SuppressLint("MissingPermission")
public class LocaleHelper {
    private static final Set<Locale> supportedLocales = new HashSet<>();
    private static Locale currentLocale;

    public static String getString(String key) {
        return getString(key, Locale.getDefault());
    }

    public static String getString(String key, Locale locale) {
        try {
            // For an unsupported locale, the first supported locale with the same language is
            // used, otherwise currentLocale; if neither exists, the requested locale is kept.
            // HashSet order is unspecified, so with several same-language entries the winner is
            // not fixed.
            if(!supportedLocales.isEmpty() && !supportedLocales.contains(locale)) {
                Locale match = null;
                Iterator<Locale> it = supportedLocales.iterator();

                while(it.hasNext()) {
                    Locale candidate = it.next();
                    if(candidate.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
                        match = candidate;
                        break;
                    }
                }

                if(match == null && currentLocale != null) {
                    match = currentLocale;
                }

                if(match != null) {
                    locale = match;
                }
            }

            Resources res = OrmManager.context.getResources();
            Configuration config = res.getConfiguration();
            // updateConfiguration changes the app-wide Resources object rather than a copy.
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
            // getIdentifier returns 0 for an unknown key, getString then throws
            // Resources.NotFoundException, and the catch turns that into null.
            return res.getString(res.getIdentifier(key, "string", getPackageName()));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Locale getLocale() {
        return currentLocale;
    }

    public static String getPackageName() {
        return OrmManager.context.getPackageName();
    }

    public static boolean isNetworkAvailable() {
        try {
            // "connectivity" is the Context.CONNECTIVITY_SERVICE name; a missing manager and no
            // active network both read as unavailable.
            ConnectivityManager manager = (ConnectivityManager)OrmManager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(manager == null) {
                return false;
            } else {
                NetworkInfo info = manager.getActiveNetworkInfo();
                if(info == null) {
                    return false;
                } else {
                    return info.isAvailable();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
