/*
 * Turns a decoded protocol tag into display data: an icon, a label, two unit resources, the raw
 * and scaled values, and a level. Companion.getTagInfo picks the resources by the tag's integer
 * type and scales the raw value through Tags.TagValueStat.scale. The constructor then derives the
 * level through Tags.TagValueStat.rangeIndex, and getLevelColor maps such a level to a colour.
 * valid reports whether a type is one getTagInfo maps to its own resources. Setters can change
 * every field, but changing tag or uiValue later does not recompute level.
 */
package com.oe.platform.android.entity;

import android.graphics.Color;

import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.base.protocol.Tags;
import com.ws.up.base.protocol.BaseProt;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 类型定义信息封装类
 */
public final class TagInfo {

    public static final Companion Companion = new Companion(null);

    /** Companion.getTagInfo, for callers that name it on the class (Kotlin can't reach the Companion field). */
    public static TagInfo getTagInfo(BaseProt.TlvHeader tag) {
        return Companion.getTagInfo(tag);
    }

    /** Companion.valid, on the class. */
    public static boolean valid(int type) {
        return Companion.valid(type);
    }

    /** Companion.getLevelColor, on the class. */
    public static int getLevelColor(int level) {
        return Companion.getLevelColor(level);
    }

    /** Companion.getUIValue, on the class. */
    public static double getUIValue(int type, long value) {
        return Companion.getUIValue(type, value);
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one so
         * the static Companion field can be built.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Maps a level to an opaque colour int parsed from a hex string; for example 2 gives the
         * third colour, while 3 or any larger value, and also any value below -1, falls to the
         * default colour.
         */
        public final int getLevelColor(int level) {
            String hexColor;
            switch (level) {
                // -1 falls through to case 0, so both share the first colour.
                case -1:
                case 0:
                    hexColor = "#1D9F7C";
                    break;
                case 1:
                    hexColor = "#00BFFF";
                    break;
                case 2:
                    hexColor = "#ef8e2e";
                    break;
                default:
                    hexColor = "#ed6666";
            }

            // Color.parseColor throws IllegalArgumentException on a malformed string; the four
            // literals above are all in #RRGGBB form.
            return Color.parseColor(hexColor);
        }

        /**
         * Only TlvIntProt tags are mapped. For example, a tag of type 36 with raw value v gets the
         * humidity resources, value v and uiValue scale(36, v). Any other header type, or null,
         * gets the unknown placeholder below.
         */
        public final TagInfo getTagInfo(BaseProt.TlvHeader tag) {

            BaseProt.TlvIntProt prt;

            if (tag instanceof BaseProt.TlvIntProt) {

                prt = (BaseProt.TlvIntProt) tag;

                // Scaled once, before the switch, and shared by every mapped branch; the default
                // branch does not use it.
                double uiValue = getUIValue(prt.tag, prt.value);

                // The case labels here must stay in step with the list in valid, which holds the
                // same nineteen types.
                switch (prt.tag) {

                    case 36:
                        return new TagInfo(tag, R.drawable.token_humidity,
                                R.string.tag_humidity, R.string.tag_u_humidity,
                                R.string.tag_un_humidity, prt.value, uiValue);

                    case 17:
                        return new TagInfo(tag, R.drawable.token_temperature,
                                R.string.tag_n_temp_in, R.string.tag_u_temp_centigrade,
                                R.string.tag_un_temp_centigrade, prt.value, uiValue);

                    case 35:
                        return new TagInfo(tag, R.drawable.token_temperature,
                                R.string.tag_temp, R.string.tag_u_temp_centigrade,
                                R.string.tag_un_temp_centigrade, prt.value, uiValue);

                    case 80:
                        return new TagInfo(tag, R.drawable.token_light,
                                R.string.tag_light, R.string.tag_u_light,
                                R.string.tag_un_light, prt.value, uiValue);

                    case 16:
                        return new TagInfo(tag, R.drawable.token_battery,
                                R.string.battery_, R.string.tag_u_humidity,
                                R.string.tag_un_humidity, prt.value, uiValue);

                    case 87:
                        return new TagInfo(tag, R.drawable.token_voltage,
                                R.string.real_voltage, R.string.tag_u_vol,
                                R.string.tag_un_vol, prt.value, uiValue);

                    case 86:
                        return new TagInfo(tag, R.drawable.token_current,
                                R.string.real_current, R.string.tag_u_current,
                                R.string.tag_un_current, prt.value, uiValue);

                    case 88:
                        return new TagInfo(tag, R.drawable.token_power,
                                R.string.real_power, R.string.tag_u_power,
                                R.string.tag_un_power, prt.value, uiValue);

                    case 81:
                        return new TagInfo(tag, R.drawable.token_lightning,
                                R.string.tag_n_power_total, R.string.tag_u_power_h,
                                R.string.tag_un_power_h, prt.value, uiValue);

                    case 160:
                        return new TagInfo(tag, R.drawable.token_power_consum,
                                R.string.power_consum, R.string.tag_u_power_consum,
                                R.string.tag_un_power_consum, prt.value, uiValue);

                    case 89:
                        return new TagInfo(tag, R.drawable.token_temperature,
                                R.string.tag_temp, R.string.tag_u_temp_centigrade,
                                R.string.tag_un_temp_centigrade, prt.value, uiValue);

                    case 90:
                        return new TagInfo(tag, R.drawable.token_air,
                                R.string.pm1_0, R.string.tag_ugm3,
                                R.string.tag_ugm3, prt.value, uiValue);

                    case 91:
                        return new TagInfo(tag, R.drawable.token_air,
                                R.string.pm10, R.string.tag_ugm3,
                                R.string.tag_ugm3, prt.value, uiValue);

                    case 43:
                        return new TagInfo(tag, R.drawable.token_gas,
                                R.string.gas_detection, R.string.tag_u_aq,
                                R.string.tag_un_aq, prt.value, uiValue);

                    case 45:
                        return new TagInfo(tag, R.drawable.token_smog,
                                R.string.smog_detection, R.string.tag_u_aq,
                                R.string.tag_un_aq, prt.value, uiValue);

                    case 44:
                        return new TagInfo(tag, R.drawable.token_flooding,
                                R.string.flooding_detection, R.string.tag_u_aq,
                                R.string.tag_un_aq, prt.value, uiValue);

                    case 83:
                        return new TagInfo(tag, R.drawable.token_air,
                                R.string.pm25_value, R.string.tag_ugm3,
                                R.string.tag_ugm3, prt.value, uiValue);

                    case 42:
                        return new TagInfo(tag, R.drawable.token_air,
                                R.string.pm25, R.string.tag_u_aq,
                                R.string.pm25_level, prt.value, uiValue);

                    case 41:
                        return new TagInfo(tag, R.drawable.token_air,
                                R.string.tag_air, R.string.tag_u_aq,
                                R.string.tag_un_aq, prt.value, uiValue);

                    // For example, a type outside the list with raw value 120 yields value 120 and
                    // uiValue 120.0; its level still comes from rangeIndex because tag is
                    // non-null.
                    default:
                        // unknown tags show the raw value
                        return new TagInfo(tag, R.drawable.icon_unknown,
                                R.string.unknown, R.string.empty,
                                R.string.empty, prt.value, prt.value);
                }
            }
            // Reached for null or non-integer headers. The tag stays null, so the constructor
            // gives level 0; Long.MAX_VALUE fills value and uiValue is 0.0.
            return new TagInfo(null, R.drawable.icon_unknown,
                    R.string.unknown, R.string.empty,
                    R.string.empty, Long.MAX_VALUE, 0.0);
        }

        /**
         * Delegates to Tags.TagValueStat.scale with the tag type, so the scaling rule for each
         * type lives there, not here.
         */
        public final double getUIValue(int type, long value) {
            return Tags.TagValueStat.scale(type, value);
        }

        /**
         * Checks a type against the same nineteen types that getTagInfo maps to specific
         * resources, so the two stay consistent only while both lists are edited together.
         */
        public final boolean valid(int type) {

            Integer array[] = {
                    17, 35, 89, 36, 80, 41, 81, 42, 83, 90,
                    91, 44, 45, 43, 86, 16, 87, 88, 160
            };

            // The boxed type is passed together with the array to ArraysKt.contains, whose result is returned
            // as is.
            return ArraysKt.contains(array, Integer.valueOf(type));
        }
    }

    /**
     * Null only for the placeholder built from a non-integer header, and null is what makes
     * getLevel return 0.
     */
    private BaseProt.TlvHeader tag;
    private int icon;
    private int label;
    private int unitToken;
    private int unitName;
    /**
     * Set once in the constructor from the tag. setValue, setUiValue and setTag leave it stale
     * unless setLevel is also called.
     */
    private int level;
    private long value;
    /**
     * The scaled value for display; in the default branch it equals the raw value converted to
     * double.
     */
    private double uiValue;

    public TagInfo(BaseProt.TlvHeader tag, int icon, int label, int unitToken,
                   int unitName, long value, double uiValue) {

        this.tag = tag;
        this.icon = icon;
        this.label = label;
        this.unitToken = unitToken;
        this.unitName = unitName;
        this.value = value;
        this.uiValue = uiValue;

        // Must run after tag is assigned above, because getLevel reads this.tag; moving it earlier
        // would always give 0.
        this.level = getLevel(this.uiValue);
    }

    /**
     * The uiValue argument is not read; the level comes only from the tag through rangeIndex, or 0
     * when there is no tag.
     */
    private final int getLevel(double uiValue) {

        if (this.tag == null) {
            return 0;
        }

        return Tags.TagValueStat.rangeIndex(this.tag);
    }

    public final int getIcon() {
        return this.icon;
    }

    public final int getLabel() {
        return this.label;
    }

    public final int getLevel() {
        return this.level;
    }

    public final BaseProt.TlvHeader getTag() {
        return this.tag;
    }

    public final double getUiValue() {
        return this.uiValue;
    }

    public final int getUnitName() {
        return this.unitName;
    }

    public final int getUnitToken() {
        return this.unitToken;
    }

    public final long getValue() {
        return this.value;
    }

    public final void setIcon(int icon) {
        this.icon = icon;
    }

    public final void setLabel(int label) {
        this.label = label;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setTag(BaseProt.TlvHeader tlvHeader) {
        this.tag = tlvHeader;
    }

    public final void setUiValue(double uiValue) {
        this.uiValue = uiValue;
    }

    public final void setUnitName(int unitName) {
        this.unitName = unitName;
    }

    public final void setUnitToken(int unitToken) {
        this.unitToken = unitToken;
    }

    public final void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Resolves the label resource to text through UiUtils.getStringRes and shows only the
        // label and uiValue. The other fields, including the raw value and level, are left out.
        return "TagInfo(label=" + UiUtils.getStringRes(this.label) + ", uiValue=" + this.uiValue +
                ")";
    }
}
