/*
 * Holds one integer constant, arc_colors_default, for other code to read.
 */
package com.peldebex.widget;

public final class ArcColors {

    public static final int arc_colors_default = 0x7f030002;
}
