/*
 * The green style's scene creation page is not in the tree; this holds the icon index that
 * GreenSceneIconPic sets when the user picks a scene icon (an index into its icon list).
 */
package com.oe.platform.android.styles.green;

public final class GreenCreateScene {

    public static int iconIndex;
}
