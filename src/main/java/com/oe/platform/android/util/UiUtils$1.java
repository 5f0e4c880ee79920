/*
 * Declares an empty ArrayList of strings that adds no members or behavior.
 */
package com.oe.platform.android.util;

import java.util.ArrayList;

final class UiUtils$1 extends ArrayList<String> {  }
