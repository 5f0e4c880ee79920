/*
 * Plain holder for a brand's code, status and language-keyed name, company, description and icon
 * maps.
 */
package com.ws.up.frame.v1;

import java.util.HashMap;

public class BrandInfo
{
    int     code;
    String  status;
    HashMap<String, String> names;
    HashMap<String, String> companies;
    HashMap<String, String> descriptions;
    HashMap<String, String> icons;

    BrandInfo() {}
}
