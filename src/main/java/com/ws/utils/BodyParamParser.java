/*
 * Pulls the body parameter out of a query string by decoding, as UTF-8, everything after the first
 * "body=". It returns null when the input is null or lacks the marker.
 */
package com.ws.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class BodyParamParser {
    public static String extractBody(String params) {
        if(params == null) {
            return null;
        } else {
            int stringValue = params.indexOf("body=");
            if(stringValue < 0) {
                return null;
            } else {
                // Skips the five characters of "body=", so "x?body=%7B%7D" yields "{}"; any later
                // "&" segments are decoded along with it.
                stringValue += 5;

                try {
                    String decoded = URLDecoder.decode(params.substring(stringValue), "UTF-8");
                    return decoded;
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }
    }
}
