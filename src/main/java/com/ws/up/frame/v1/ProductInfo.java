/*
 * Holds a product's code, type, brand and language-keyed name, description and icon maps as filled
 * by ProductRepository, and picks one icon entry for the current language.
 */
package com.ws.up.frame.v1;

import com.ws.utils.LocaleHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ProductInfo
{
    int code;
    int type;
    BrandInfo brand;
    HashMap<String, String> names;
    HashMap<String, String> descriptions;
    HashMap<String, String> icons;

    ProductInfo() {}

    // Resolve localized text with fallback: current locale -> en -> zh -> any
    private String resolveLocalized(HashMap<String, String> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        String lang = pickLanguage(map.keySet());
        return map.get(lang);
    }

    /**
     * Precondition: keys must be non-empty, as resolveLocalized ensures, or the final
     * iterator().next() throws; between the LocaleHelper language and en, the JVM default locale's
     * language is also tried, and the last resort is whichever key the HashMap iterates first.
     */
    private static String pickLanguage(Set<String> keys) {
        Locale locale = LocaleHelper.getLocale();
        if (null != locale) {
            String desired = locale.getLanguage();
            if (keys.contains(desired)) {
                return desired;
            }
        }
        String sys = Locale.getDefault().getLanguage();
        if (keys.contains(sys)) {
            return sys;
        }
        if (keys.contains("en")) {
            return "en";
        }
        if (keys.contains("zh")) {
            return "zh";
        }
        return keys.iterator().next();
    }

    public String getIcon() {
        return resolveLocalized(this.icons);
    }
}
