/*
 * Packs colors into single bytes, unpacks them, and supplies theme colors. The RGB packing keeps 3
 * bits of red, 3 of green and 2 of blue. The cold/warm packing keeps the top nibble of each level.
 * The status bar color comes from the account type in AppSettings.
 */
package com.oe.platform.android.util;

import android.graphics.Color;

import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.white.neutral.R;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

/** 配色相关的 util 抽提 */
public class ThemeColors {
    public static byte encodeUIColor(Util.UIColor color){
        // Red's top three bits go to bits 7-5, green's to bits 4-2 and blue's top two to bits 1-0.
        // For example, (255, 255, 255) packs to 0xE0|0x1C|0x03 = 0xFF.
        return (byte)((color.getRed()&~0x1f)|((color.getGreen()>>3)&0x1c)|((color.getBlue()>>6)&0b11));

    }

    public static Util.UIColor decodeUIColor(byte b){
        int red = b & ~0x1f;
        int green = (b << 3) & ~0x1f;
        int blue = b << 6;
        return new Util.UIColor(red,green,blue);
    }

    public static byte encodeNibblePair(Util.CwLevel clevel){
        // Cold's high nibble becomes the high nibble and warm's high nibble becomes the low one;
        // cold 200 (0xC8) and warm 100 (0x64) give 0xC6.
        return (byte)((clevel.getCold()&0xf0) | (clevel.getWarm()>>4)&0xf);
    }

    public static Util.CwLevel decodeNibblePair(byte byt){
        // Each nibble (0-15) is scaled by 15 to give 0-225; 0xA3 decodes to cold 150 and warm 45.
        return new Util.CwLevel(((byt&0xff)>>>4)*15,(byt&0x0f)*15);
    }

    /** 黑色 */
    public static int opaqueBlack() {
        return 0xff000000;
    }

    /**
     * 半透明橙色，透明度由传入的参数指定
     * @param alpha 透明度，不低于 0.15
     */
    public static int orangeWithAlpha(double alpha) {
        // The negated test also catches NaN. Values at or below 0.15 become 0.15, so the alpha
        // byte is at least 38, and 0.5 gives 127.
        if (!(alpha > 0.15)){
            alpha = 0.15;
        }
        return Color.argb((int)(alpha*255), 255, 171, 113);
    }

    private final static String TAG = "g4";

    public static int getStatusBarColor(){
        int currentTheme = AppSettings.getAccountType();
        int colorID=R.color.simTitleBackground;
        // Account type 1 picks green and 2 picks blue; every other type keeps simTitleBackground.
        switch (currentTheme){
            case 1:
                colorID= R.color.greenDefault;
                break;
            case 2:
                colorID= R.color.blueDefault;
                break;
        }

        int color = UiUtils.getContext().getResources().getColor(colorID);
        Logger.info(TAG, "currentTheme : " + AppSettings.getAccountType() +
                ",getStatusBarColor : " + Color.alpha(color)+","+
                Color.red(color)+","+
                Color.green(color)+","+
                Color.blue(color));
        return color;
    }

    public static int getThemeMode(){
       return AppSettings.getThemeColor();
    }

    /** Background of the main activity and its content container. */
    public static int backgroundColor() {
        return UiUtils.getColor(R.color.simplicityBackground);
    }

}
