/*
 * Holds display settings as six bytes after a reserved zero byte: a flags byte followed by
 * brightness, contrast, gamma, saturation and sharpness. readFields and writeFields delegate to
 * typed variants that use the same byte order. The mode, auto-mode and lock accessors each edit
 * their own bits of flags without touching the others.
 */
package com.ws.up.base.protocol.display;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.base.protocol.BufProcessor;

public class DisplayState extends BaseProt {
    private byte flags;
    public byte brightness;
    public byte gamma;
    public byte contrast;
    public byte saturation;
    public byte sharpness;

    @Override
    public BaseProt readFields(BufProcessor buf) {
        readFields2(buf);
        return this;
    }

    public DisplayState readFields2(BufProcessor buf) {
        buf.readByte((byte)0); //reserved
        flags = buf.readByte(flags);
        brightness = buf.readByte(brightness);
        // On the wire, contrast comes before gamma, unlike the field declaration order.
        contrast = buf.readByte(contrast);
        gamma = buf.readByte(gamma);
        saturation = buf.readByte(saturation);
        sharpness = buf.readByte(sharpness);
        return this;
    }


    /*
     *  Flags field description
     *  B0 .. B3 - Display mode: 1 - Day, 2 - Night, 3 - Auto, other - invalid
     *  B6       - Auto mode state: 1 - on, 0 - off
     *  B7       - Locking settings change: 1 - locked, 0 - unlocked
     */
    public enum Mode {
        Invalid, Day, Night, Auto;
    }
    /** Specifies new display mode parameters set */
    public void setMode(Mode newMode) {
        int bitPos = 0;
        switch (newMode) {
            case Day:
                bitPos = 1; break;
            case Night:
                bitPos = 2; break;
            case Auto:
                bitPos = 3; break;
            case Invalid:
            default:
                bitPos = 0; break;
        }
        // The upper nibble holding the auto and lock bits is kept. For example, flags 0xC2 with
        // setMode(Auto) becomes 0xC3.
        flags = (byte)((flags & 0xF0) | bitPos);
    }

    public Mode getMode() {
        Mode res = Mode.Invalid;
        int bit =  (byte)(flags & 0x0F);
        // Low-nibble values 4 to 15 fall to default and report Invalid.
        switch (bit) {
            case 1:
                res = Mode.Day; break;
            case 2:
                res = Mode.Night; break;
            case 3:
                res = Mode.Auto; break;
            case 0:
            default:
                res = Mode.Invalid; break;
        }
        return res;
    }

    public void setAutoMode(boolean status) {
        // The int result is cast back to byte. Setting bit 7 later makes flags negative, but the
        // bit pattern is kept.
        flags = (byte)(status ? flags | (1<<6) :  flags & ~(1<<6));
    }

    public boolean isAutoMode() {
        boolean res = (flags & (1<<6)) != 0;
        return res;
    }

    public void setLocked(boolean status) {
        flags = (byte)(status ? flags | (1<<7) :  flags & ~(1<<7));
    }

    public boolean isLocked() {
        // flags is sign-extended when widened to int, but masking with 0x80 still isolates bit 7.
        boolean res = (flags & (1<<7)) != 0;
        return res;
    }


    @Override
    public BaseProt writeFields(BufProcessor buf) {
        writeFields2(buf);
        return this;
    }

    public DisplayState writeFields2(BufProcessor buf) {
        buf.writeByte((byte)0); //reserved
        buf.writeByte(flags);
        buf.writeByte(brightness);
        buf.writeByte(contrast);
        buf.writeByte(gamma);
        buf.writeByte(saturation);
        buf.writeByte(sharpness);
        return this;
    }
}
