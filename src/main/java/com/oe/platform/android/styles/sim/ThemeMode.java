/*
 * Holds a light or dark flag and three integers derived from it, which the constructor and
 * setLight always recompute together. Light gives lightCode 1, lightSign -1 and darkFlag 0; dark
 * gives lightCode 2, lightSign 0 and darkFlag 1.
 */
package com.oe.platform.android.styles.sim;

public final class ThemeMode {

    private boolean light;
    private int lightCode;
    private int lightSign;
    private int darkFlag;

    public ThemeMode(boolean light) {
        this.light = light;
        lightCode = this.light ? 1 : 2;
        lightSign = this.light ? -1 : 0;
        darkFlag = !this.light ? 1 : 0;
    }

    public final int getLightCode() {
        return lightCode;
    }

    public final void setLight(boolean light) {
        this.light = light;
        lightCode = this.light ? 1 : 2;
        lightSign = this.light ? -1 : 0;
        darkFlag = !this.light ? 1 : 0;
    }

    public final int getLightSign() {
        return lightSign;
    }

    public final boolean isLight() {
        return light;
    }

    public final int getDarkFlag() {
        return darkFlag;
    }
}
