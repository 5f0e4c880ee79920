/*
 * A country for a phone number: its dialling code, English name and ISO 3166 code. fromIso finds
 * one by ISO code (any case); an unknown or missing code gives the country of the default locale,
 * and China when that is unknown too. ALL is the short list the picker offers.
 */
package com.peldebex.widget.country;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

public class Country {
    public final int code;
    public final String name;
    private final String iso;

    public static final Country[] ALL = {
            new Country(86, "China", "CN"), new Country(852, "Hong Kong", "HK"),
            new Country(853, "Macao", "MO"), new Country(886, "Taiwan", "TW"),
            new Country(1, "United States", "US"), new Country(1, "Canada", "CA"),
            new Country(44, "United Kingdom", "GB"), new Country(49, "Germany", "DE"),
            new Country(33, "France", "FR"), new Country(39, "Italy", "IT"),
            new Country(34, "Spain", "ES"), new Country(7, "Russia", "RU"),
            new Country(81, "Japan", "JP"), new Country(82, "South Korea", "KR"),
            new Country(65, "Singapore", "SG"), new Country(60, "Malaysia", "MY"),
            new Country(66, "Thailand", "TH"), new Country(84, "Vietnam", "VN"),
            new Country(91, "India", "IN"), new Country(61, "Australia", "AU"),
            new Country(55, "Brazil", "BR"), new Country(52, "Mexico", "MX"),
    };

    public Country(int code, String name) {
        this(code, name, "");
    }

    private Country(int code, String name, String iso) {
        this.code = code;
        this.name = name;
        this.iso = iso;
    }

    public String iso() {
        return iso;
    }

    public static Country fromIso(String iso) {
        Country found = find(iso);
        if (found == null) found = find(Locale.getDefault().getCountry());
        return found != null ? found : ALL[0];
    }

    /** By the given locale country, else by the country of the context's configuration. */
    public static Country fromIso(Context context, String localeCountry) {
        Country found = find(localeCountry);
        if (found == null && context != null) {
            found = find(context.getResources().getConfiguration().locale.getCountry());
        }
        return found != null ? found : fromIso(null);
    }

    private static Country find(String iso) {
        if (TextUtils.isEmpty(iso)) return null;
        for (Country c : ALL) {
            if (c.iso.equalsIgnoreCase(iso)) return c;
        }
        return null;
    }

    @Override
    public String toString() {
        return name + " +" + code;
    }
}
