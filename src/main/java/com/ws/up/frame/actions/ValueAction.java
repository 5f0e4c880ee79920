/*
 * Base for actions that carry a number. Its ValueType enum gives each kind of value a label and a
 * [min, max] range. It also turns a ScalarAction or BufferAction into the integer that is sent,
 * either the raw value or one scaled from that range.
 */
package com.ws.up.frame.actions;

/** 有数值、百分比性质的Action动作 */
abstract public class ValueAction extends BaseContext<ValueAction> {
    /** 数值类型定义 */
    public static enum ValueType {
        /** 通用数值 */
        CommValue(0, "CommValue", 0, 255),
        /** 百分比值 */
        Percent(0, "CommPercent", 0, 255),
        /** 是/否 */
        DisEnable(0, "CommDisEnable", 0, 1),
        /** 暂停/播放 */
        PauseOrPlay(0, "PauseOrPlay", 0, 1),
        /** 温度 */
        Temperature(0, "Temperature", 0, 255),
        /** 风力大小，取值范围为：[0-3] */
        Wind(0, "Wind", 0, 3),
        /** 湿度，取值范围为：[0, 2] */
        Humidity(0, "Humidity", 0, 2),
        /** 暖度 0-255 相对值 */
        Warm(0, "Warm", 0, 255),
        /** 火力 0-255 相对值 */
        Fire(0, "Fire", 0, 255),
        /** 水流 0-255 相对值 */
        WaterFlow(0, "WaterFlow", 0, 255),
        /** 功率 0-255 相对值 */
        Power(0, "Power", 0, 255),
        ;

        /** 数值类型对应的索引 */
        public int index;
        /** 数值类型名称 */
        public String label;
        /** 步进值 */
        public int step;
        /** 下限 */
        public int min;
        /** 上限 */
        public int max;

        /**
         * 构造的新实例
         * @param index 数值类型对应的索引
         * @param label 数值类型名称
         * @param min 下限
         * @param max 上限
         */
        ValueType(int index, String label, int min, int max) {
            this.index = index;
            this.label = label;
            // The step is always 1 for every type.
            this.step = 1;
            this.min = min;
            this.max = max;
        }
        /** 根据Action规则得到实数值 */
        public long computeValue(ScalarAction action) {
            // A scaled value is the range width times |scale|, truncated, with no offset by min
            // and no clamping. Example: Wind (width 3) with scale -0.5 gives 1. Otherwise the raw
            // value is returned as is.
            int r = max - min;
            if(action.scaled) {
                double l = r * (action.scale > 0 ? action.scale : -action.scale);
                return (long) l;
            }else return action.value;
        }
        /** 根据Action规则得到实数值 */
        public long computeValue(BufferAction action) {
            int x = min, y = max;
            int r = y - x;
            if(action.scaled) {
                // scale 0..1 maps onto [min, max], and the result is truncated and clamped.
                // Example: Wind with scale 0.7 gives 2; scale 1.5 gives 4, which clamps to 3.
                // Unscaled values are not clamped.
                double l = x + r * action.scale;
                long rs = (long)l;
                return rs < x ? x : (rs > y ? y : rs);
            }else return action.value;
        }


        @Override public String toString() {
            // Wind, for example, prints as Wind(0:[0,3]/1).
            return label + "(" + this.index + ":[" + min + "," + max + "]/" + step + ")";
        }
    }
}
