/*
 * Holds a JSON object that maps lowercase locale codes to text and picks one string for a locale.
 * It tries the full code first, then its language part, then English.
 */
package com.ws.up.frame.solution;

import com.ws.up.frame.CoreData;

import org.json.JSONObject;

public class MultiLang
{
    public MultiLang (JSONObject json)
    {
        this.json = json;
        if (this.json == null)
            throw new IllegalArgumentException ("Should init MultiLang with non-null JSONObject.");
    }
    public JSONObject json = new JSONObject ();

    public String getCurrentText ()
    {
        return getText (CoreData.getLocale ().toLowerCase ());
    }

    public String getText (String locale)
    {
        if (locale == null)
            locale = CoreData.getLocale ().toLowerCase ();

        // Example: "zh-cn" returns the "zh-cn" entry, else "zh", else "en", else an empty string;
        // an explicit locale is matched as given, so it must already be lowercase.
        if (json.has (locale))
            return json.optString (locale);

        String language;
        if (locale.contains ("-"))
            language = locale.split ("-") [0];
        else
            language = locale;

        // optString returns "" for a missing key
        String first_match = json.optString (language);
        if (first_match != null && !first_match.isEmpty ())
            return first_match;

        return json.optString ("en");
    }
}
