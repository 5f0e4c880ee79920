package com.ws.up.ui.config;

import com.ws.up.frame.actions.ActContext;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class UIConfig implements ISaveRestore
{
    // ==================================================================================
    // preset configs
    //
    static double breathPeakHigh = 1.0;
    static double breathPeakLow = 1.0;
    static double breathSpeedSlow = 2.5;
    static double breathSpeedFast = 1.0;
    static double breathSpeedMid = 5.0;
    static double breathHold = 2.0;

    static {
        // preset tables, built but not kept
        double[][] presetLevels = {{1.0, 1.0}, {0.95, 1.0}, {0.65, 1.0}, {0.25, 1.0}, {0.0, 1.0}};
        // Each row has five numbers; the first two groups take their last four from the static
        // breath fields, copying whatever those fields hold at class initialization.
        double[][][] presetBreaths = new double[][][] {
            {
                {0.0, 1.0, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.125, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.16666, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.333333, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.50, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.666667, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
                {0.8333333, breathPeakHigh, breathPeakLow, breathSpeedSlow, breathSpeedFast},
            },
            {
                {0.0, 1.0, breathPeakLow, breathSpeedMid, breathHold},
                {0.125, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
                {0.16666, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
                {0.333333, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
                {0.50, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
                {0.666667, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
                {0.8333333, breathPeakHigh, breathPeakLow, breathSpeedMid, breathHold},
            },
            {
                {0.0, 1.0, 1.0, 1.0, 0.0},
                {0.0, 1.0, 0.0, 1.0, 0.2},
            },
            {
                {0.00, 1.0, 1.0, 2.0, 0.0},
                {0.00, 1.0, 0.0, 2.0, 0.2},
            },
            {
                {0.3333, 1.0, 1.0, 2.0, 0.0},
                {0.3333, 1.0, 0.0, 2.0, 0.2},
            },
            {
                {0.6667, 1.0, 1.0, 2.0, 0.0},
                {0.6667, 1.0, 0.0, 2.0, 0.2},
            },
            {
                {0.0, 1.0, 1.0, 0.0, 0.5},
                {0.6667, 1.0, 1.0, 0.0, 0.5},
            },
            {
                {0.0, 1.0, 1.0, 0.0, 0.05},
                {0.0, 1.0, 0.0, 0.0, 0.3},
                {0.333, 1.0, 1.0, 0.0, 0.05},
                {0.333, 1.0, 0.0, 0.0, 0.3},
                {0.666, 1.0, 1.0, 0.0, 0.05},
                {0.666, 1.0, 0.0, 0.0, 0.3},
                {0.8333, 1.0, 1.0, 0.0, 0.05},
                {0.8333, 1.0, 0.0, 0.0, 0.3},
            },
            {
                {0.0, 1.0, 1.0, 1.0, 0.05},
                {0.0, 1.0, 0.0, 1.0, 0.3},
                {0.333, 1.0, 1.0, 1.0, 0.05},
                {0.333, 1.0, 0.0, 1.0, 0.3},
                {0.666, 1.0, 1.0, 1.0, 0.05},
                {0.666, 1.0, 0.0, 1.0, 0.3},
                {0.8333, 1.0, 1.0, 1.0, 0.05},
                {0.8333, 1.0, 0.0, 1.0, 0.3},
            },
            {
                {0.3, 0.85, 1.0, 3.0, 2.0},
                {0.3, 0.70, 1.0, 3.0, 2.0},
                {0.35, 0.85, 1.0, 3.0, 2.0},
                {0.35, 0.70, 1.0, 3.0, 2.0},
            },
            {
                {0.125, 0.95, 1.0, 3.0, 2.0},
                {0.125, 0.75, 1.0, 3.0, 2.0},
                {0.1666, 0.95, 1.0, 3.0, 2.0},
                {0.1666, 0.75, 1.0, 3.0, 2.0},
            },
            {
                {0.85, 0.55, 1.0, 3.0, 2.0},
                {0.85, 0.35, 1.0, 3.0, 2.0},
                {0.87, 0.55, 1.0, 3.0, 2.0},
                {0.87, 0.35, 1.0, 3.0, 2.0},
            },
        };
    }

    /**
     * Starts as 14 entries from the constructor and is replaced wholesale by restore.
     */
    public List<Util.UIColor> bubbleColors = new LinkedList<>();
    /**
     * Unlike bubbleColors and userScanDirs, this list is not cleared before restore, so its
     * current contents are what ISRUtil receives.
     */
    public LinkedList<ActContext.RGBCWContext.CustomedBreath> customedBreaths = new LinkedList<>();
    public int machineMaxAudioVolume = 4000;

    // music playing configations
    public HashSet<String> userScanDirs = new HashSet<String>() {};
    /**
     * Stored under lastMusicPlayIdx, while lastPlayDuration uses the shorter key lastPlayDur.
     */
    public int lastMusicPlayIdx = 0;
    public long lastPlayDuration = 0;
    public int musicLoopMode = 0;

    // colors
    public double lastWarmRatio = 0.5;
    public double lastCwBrightness = 0.3;
    /**
     * Initial value has the same three arguments as the first bubble color, (0, 1, 1).
     */
    public Util.UIColor lastRgbColor = new Util.UIColor(0,1,1);

    // special: desktop widget
    public boolean enableDesktopWidget = true;

    // special: sms detect
    public boolean enableSmsDetect = false;

    // special: call detect
    public boolean enableCallDetect = false;

    /**
     * Fills bubbleColors with evenly spaced first arguments i/14, from 0 through 13/14 ≈ 0.929
     * (for example i = 7 gives 0.5), with the other two fixed at 1, so 1.0 itself is never
     * produced.
     */
    public UIConfig() {
        int count = 14;
        for(int i = 0; i < count; ++i) {
            bubbleColors.add(new Util.UIColor(i / (double)count, 1, 1));
        }
    }

    /**
     * Each field is replaced by what ISRUtil returns for its key given the current value; returns
     * this so a caller can use the restored object directly.
     */
    @Override
    public Object restore(Map<String, Object> map) {
        // The list is emptied before being passed in, so the constructor defaults are not part of
        // what ISRUtil receives.
        bubbleColors.clear();
        bubbleColors = ISRUtil.restore(bubbleColors, "bubbleColors", map);

        // Cleared like bubbleColors; its key is the singular userScanDir, which must stay equal to
        // the one in save.
        userScanDirs.clear();
        userScanDirs = ISRUtil.restore(userScanDirs, "userScanDir", map);
        lastMusicPlayIdx = ISRUtil.restore(lastMusicPlayIdx, "lastMusicPlayIdx", map);
        lastPlayDuration = ISRUtil.restore(lastPlayDuration, "lastPlayDur", map);
        musicLoopMode = ISRUtil.restore(musicLoopMode, "musicLoopMode", map);

        machineMaxAudioVolume = ISRUtil.restore(machineMaxAudioVolume, "machineMaxAudioVolume", map);

        lastWarmRatio = ISRUtil.restore(lastWarmRatio, "lastWarmRatio", map);
        // Several keys differ from field names (lastCWBrt, lastRGB, lastPlayDur); stored maps are
        // read only by these exact strings, so renaming a key here or in save alone loses that
        // value.
        lastCwBrightness = ISRUtil.restore(lastCwBrightness, "lastCWBrt", map);
        lastRgbColor = ISRUtil.restore(lastRgbColor, "lastRGB", map);
        customedBreaths = ISRUtil.restore(customedBreaths, "customedBreaths", map);

        enableDesktopWidget = ISRUtil.restore(enableDesktopWidget, "ENABLE_DESKTOP_WIDGET", map);
        enableSmsDetect = ISRUtil.restore(enableSmsDetect, "ENABLE_SMS_DETECT", map);
        enableCallDetect = ISRUtil.restore(enableCallDetect, "ENABLE_CALL_DETECT", map);
        return this;
    }

    @Override
    public void save(Map<String, Object> map) {
        ISRUtil.save(bubbleColors, "bubbleColors", map);

        ISRUtil.save(userScanDirs, "userScanDir", map);
        ISRUtil.save(lastMusicPlayIdx, "lastMusicPlayIdx", map);
        ISRUtil.save(lastPlayDuration, "lastPlayDur", map);
        ISRUtil.save(musicLoopMode, "musicLoopMode", map);

        ISRUtil.save(machineMaxAudioVolume, "machineMaxAudioVolume", map);

        ISRUtil.save(lastWarmRatio, "lastWarmRatio", map);
        ISRUtil.save(lastCwBrightness, "lastCWBrt", map);
        ISRUtil.save(lastRgbColor, "lastRGB", map);
        ISRUtil.save(customedBreaths, "customedBreaths", map);

        ISRUtil.save(enableDesktopWidget, "ENABLE_DESKTOP_WIDGET", map);
        ISRUtil.save(enableSmsDetect, "ENABLE_SMS_DETECT", map);
        ISRUtil.save(enableCallDetect, "ENABLE_CALL_DETECT", map);
    }
}
