/*
 * Maps a small index to a translation key built from the index and a fixed name list, and passes
 * that key to UiFeedbackHelper.translate.
 */
package com.ws.up.ui.config;

public class ConfigStrings
{
    /**
     * Array position is part of each key, so inserting or reordering names changes the keys of
     * every later entry.
     */
    private static final String[] NAMES = new String[] {
        "GroupAll",
        "Group",
        "AreaAll",
        "Area",
        "TimerActOn",
        "TimerActOff",
        "TimerAct15Warm",
        "TimerAct30Warm",
        "TimerAct100Warm",
        "TimerAct15White",
        "TimerAct30White",
        "TimerAct100White",
        "TimerActRed",
        "TimerActGreen",
        "TimerActBlue",
        "TimerActBreathRed",
        "TimerActBreathGreen",
        "TimerActBreathBlue",
        "TimerActBreathWhite",
        "TimerActCustomeColor",
        "TimerActRhythmDay",
        "TimerActRhythmNight",
        "TimerActValue",
        "TimerActDelta",
        "TimerActBreathRaibow",
        "LivingRoom",
        "BedRoom",
        "Corridor",
        "GroupLight",
    };

    /**
     * Example: index 2 gives "_rsc_2_AreaAll"; indexes 29 and up return null, while negative ones
     * reach the array access and throw ArrayIndexOutOfBoundsException.
     */
    public static final String getNameResource(int nameIndex) {
        if(nameIndex >= NAMES.length ) { return null; }
        return UiFeedbackHelper.translate("_rsc_" + nameIndex + "_" + NAMES[nameIndex]);
    }
}
