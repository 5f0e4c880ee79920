/*
 * Switches for optional behaviour. autoPreload: when a room list becomes visible it reports the
 * rows already on screen, as if the user had just scrolled there.
 */
package com.oe.platform.android.config;

public class Features {
    public static boolean autoPreload = true;
}
