/*
 * Builds the colour and cool/warm white state for a light effect as a list of RgbcwProt nodes,
 * each with its own transition and hold time. The constructors and fromNodes fill the list through
 * addColor, addWhite or addBoth, and all three go through addNode, which also calls applyTimes
 * when the list is empty. Flag bits on the state, such as 0x80 for more than one node and 0x20 for
 * appendLast, must be set before nodes are added, because every Node is built from the current
 * flags. The static lastColor and lastRange keep the most recent colour and white values across
 * instances, so a node that sets only one half can be given the other. CustomedBreath and NodeConf
 * hold a user-defined breathing sequence that saves to and restores from a settings map.
 * ActContext is the namespace that holds RGBCWContext.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.config.SysConfig;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/** 动作上下文 */
public final class ActContext {
    /** 彩光（含冷暖）状态上下文；包含渐变灯光（数组）的设置的状态值 */
    public static class RGBCWContext extends BaseContext<RGBCWContext> {
        /** 最近一次的彩光属性 */
        public static Util.UIColor lastColor = new Util.UIColor(0);
        /** 最近一次的冷暖光属性 */
        public static Util.CwLevel lastRange = new Util.CwLevel(0, 0);

        /** 状态值对象 */
        public BaseProt.ModeProt.RgbcwProt state = new BaseProt.ModeProt.RgbcwProt(0);
        /** 构造函数 */
        public RGBCWContext() {
            // Every constructor sets PriorityDeciColor because isActive checks for exactly this value.
            // A context left at the inherited PriorityLow would report itself inactive.
            priority = ActionBase.PriorityDeciColor;
        }

        /** 构造函数 RGBCW */
        public RGBCWContext(double colorBrt, double[] color_wc_ww, int nodeCount, int transType) {
            priority = ActionBase.PriorityDeciColor;
            // The protocol constructor builds the nodes directly without going through addNode, so
            // neither applyTimes nor the lastColor/lastRange updates run here.
            state = new BaseProt.ModeProt.RgbcwProt(colorBrt, color_wc_ww, nodeCount, transType);
        }

        /** 构造函数 */
        public RGBCWContext(BaseProt.ModeProt.RgbcwProt rgbcw) {
            priority = ActionBase.PriorityDeciColor;
            // The given RgbcwProt is kept by reference, so later add calls append to the caller's own
            // node list.
            this.state = rgbcw;
        }

        /** 构造函数 */
        public RGBCWContext(Util.UIColor color) {
            priority = ActionBase.PriorityDeciColor;
            // With SysConfig.defGradientLighting set, the single colour fades in over 0.3 s; otherwise
            // the transition time is 0. The hold time is 0 in both cases.
            addColor(color, SysConfig.defGradientLighting ? 0.3 : 0, 0.0);
        }

        /** 构造函数 */
        public RGBCWContext(Util.UIColor color, double transTil, double keepTil) {
            priority = ActionBase.PriorityDeciColor;
            addColor(color, transTil, keepTil);
        }

        /** 构造函数 */
        public RGBCWContext(Util.CwLevel level) {
            priority = ActionBase.PriorityDeciColor;
            // Uses the same 0.3 s or 0 s default transition as the colour constructor, applied to a
            // single white node.
            addWhite(level, SysConfig.defGradientLighting ? 0.3 : 0, 0.0);
        }

        /** 构造函数 */
        public RGBCWContext(Util.CwLevel level, double transTil, double keepTil) {
            priority = ActionBase.PriorityDeciColor;
            addWhite(level, transTil, keepTil);
        }
        /**
         * Adds one white node and then overrides its step: warmStep computes it when addWarmStep is
         * true, otherwise it is fixed at 2. A null range leaves the node list untouched.
         */
        public RGBCWContext(Util.CwLevel range, boolean addWarmStep) {
            super();
            priority = ActionBase.PriorityDeciColor;
            if(range != null) {
                // A negative value tells warmStep that there is no earlier level to compare against.
                double lastWarm = lastRange == null ? -1 : lastRange.brightness;
                addWhite(range, SysConfig.defGradientLighting ? 0.3 : 0, 0.0);

                // The step is written onto the first node of the list. For middle in (0, 1], warmStep
                // returns 2 to 16, which fits in a byte.
                state.nodes.get(0).fade = (byte)(addWarmStep ? warmStep(range.brightness, lastWarm) : 2);
                if(addWarmStep) state.setFlagBit3(true);
            }
        }
        /** 根据指定的暖度步阶计算渐变路径上的步阶用于保证暖度渐变的步阶不致于太严重导致突变 */
        private int warmStep(double middle, double basedChange) {
            // basedChange becomes the distance between the earlier level and the target. A negative
            // input (no earlier level) becomes 1, which later drives l to 0 and the step to 2.
            basedChange = basedChange >= 0 ? Math.abs(basedChange-middle) : 1;
            // Values within 1e-05 of zero count as zero and get the fixed step 2.
            if(Math.abs(middle) < 1e-05) middle = 0.0;
            if(middle != 0.0) {
                // l falls from 1 at no change to 0 at a change of 0.6 or more, and the cubic factor
                // gives low targets more steps. Example: middle 0.5 and earlier 0.7 give a change of
                // 0.2, l = 0.4/0.6 ≈ 0.667, and 2 + 0.667*14*0.125 ≈ 3.17, returned as 3.
                double l = 0.6 - (basedChange > 0.6 ? 0.6 : basedChange);
                l /= 0.6;
                return (int)(2 + l * 14 * Math.pow((1.0-middle), 3));
            } else return 2;
        }

        /** 根据指定的色彩节点阵列构造Context对象 */
        static public RGBCWContext fromNodes(double[][] nodes) {
            // appendLast defaults to true.
            return fromNodes(nodes, true);
        }
        /** 根据指定的色彩节点阵列构造Context对象 */
        static public RGBCWContext fromNodes(double[][] nodes, boolean appendLast) {
            RGBCWContext context = new RGBCWContext();
            context.setHighBit(nodes.length > 1);   // 大于1个节点才需要渐变模式的动作，否则就是单个色彩节点，且应设置为标准模式
            BaseProt.ModeProt.RgbcwProt rgbcw = context.state;
            // Both flags are set before the loop because addNode passes the current state.flags into
            // every Node it builds. The 0x20 flag is set only when there is more than one row.
            if(appendLast && nodes.length > 1) rgbcw.flags |= 0x20;
            // Each row needs at least seven entries: three for UIColor, two for CwLevel, then the
            // transition and hold times. A shorter row throws ArrayIndexOutOfBoundsException. An empty
            // array gives a context with no nodes and the high bit cleared.
            for(double[] nds : nodes) {
                context.addBoth(new Util.UIColor(nds[0], nds[1], nds[2]), new Util.CwLevel(nds[3], nds[4]),
                        nds[5], nds[6]);
            }
            return context;
        }

        private final void setFlag(int bitValue, boolean setToHigh) {
            // Sets or clears the given bits of state.flags and keeps all other bits; it does nothing
            // when state is null. 0x80 lands in the sign bit of the byte.
            if(state != null) state.flags = (byte)(setToHigh ? (state.flags | bitValue) : (state.flags & (~ bitValue)));
        }

        /**
         * 添加彩光项目
         * @param color 要添加的彩光项目
         * @param transTil 过渡时间(秒)
         * @param keepTil 保持时间（秒）
         * @return 返回当前实例
         */
        public RGBCWContext addColor(Util.UIColor color, double transTil, double keepTil) {
            if(color != null) {
                // The colour node is appended first; the block below then patches that same last node.
                addNode(color, null, transTil, keepTil);

                if(SysConfig.maintainLastRgbcw) {
                    ArrayList<BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt> nodes = state.nodes;
                    BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt node = nodes.get(nodes.size() - 1);
                    // A colour-only node is given the most recently recorded white values. A fresh
                    // copy of the colour is then stored in the shared lastColor.
                    node.setCoolWarm(lastRange.brightness, lastRange.warmRatio);
                    // 更新最近一次的彩光值
                    lastColor = new Util.UIColor(color.getHue(), color.getSaturation(), color.getBrightness());
                }
            }
            return this;
        }

        /**
         * 添加彩光或冷暖光节点
         * @param color 要添加的彩光项目
         * @param range 冷暖光项目
         * @param transTil 过渡时间(秒)
         * @param keepTil 保持时间（秒）
         * @return 返回当前实例
         */
        public RGBCWContext addNode(Util.UIColor color, Util.CwLevel range, double transTil, double keepTil) {
            // The current tail node, or null when the list is empty, goes to the Node constructor as
            // the previous node.
            BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt lastNode = state.nodes.isEmpty() ? null : state.nodes.get(state.nodes.size()-1);
            BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt node = new BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt(color, range, transTil, keepTil, lastNode, state.flags);
            if(state.nodes.isEmpty()) {
                state.applyTimes(transTil, keepTil, node);   // 使用最近一次立即生效动作的密度启动
                // The first node is built a second time after applyTimes, so that it is constructed
                // from the state as applyTimes left it. Only this second instance is stored.
                node = new BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt(color, range, transTil, keepTil, lastNode, state.flags);
            }
            state.nodes.add(node);
            return this;
        }
        /**
         * 添加冷暖光项目
         * @param range 要添加的冷暖光项目
         * @param transTil 渐变时间
         * @param keepTil 保持时间
         * @return 返回当前实例
         */
        public RGBCWContext addWhite(Util.CwLevel range, double transTil, double keepTil) {
            if(range != null) {
                addNode(null, range, transTil, keepTil);

                if(SysConfig.maintainLastRgbcw) {
                    ArrayList<BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt> nodes = state.nodes;
                    BaseProt.ModeProt.RgbcwProt.RgbcwNodeProt node = nodes.get(nodes.size() - 1);
                    // Mirrors addColor: a white-only node is given the most recently recorded colour.
                    node.setColor(lastColor.getHue(), lastColor.getSaturation(), lastColor.getBrightness());

                    // 更新最近一次的冷暖光值
                    lastRange = new Util.CwLevel(range.warmRatio, range.brightness);
                }
            }
            return this;
        }

        /**
         * 设置高位标记值
         * @param setToHigh 是否置为高位
         * @return 返回当前实例
         */
        public RGBCWContext setHighBit(boolean setToHigh) {
            // 0x80 is the bit that fromNodes sets when there is more than one node.
            setFlag(0x80, setToHigh);
            return this;
        }

        /** 是否有效 */
        @Override public boolean isActive() {
            return priority == ActionBase.PriorityDeciColor;
        }

        /**
         * 同时设置彩光与冷暖光参数
         * @param color 要添加的彩色项目
         * @param range 要添加的冷暖光项目
         * @param transTil 过渡时间(秒)
         * @param keepTil 保持时间（秒）
         * @return 返回当前实例
         */
        public RGBCWContext addBoth(Util.UIColor color, Util.CwLevel range, double transTil, double keepTil) {
            // Nothing is added when both arguments are null. Unlike addColor and addWhite, no missing
            // half is filled from lastColor or lastRange; only the remembered values are updated.
            if(color != null || range != null) {
                addNode(color, range, transTil, keepTil);

                if(SysConfig.maintainLastRgbcw) {
                    if(color != null) {
                        lastColor = new Util.UIColor(color.getHue(), color.getSaturation(), color.getBrightness());
                    }
                    if(range != null) {
                        lastRange = new Util.CwLevel(range.warmRatio, range.brightness);
                    }
                }
            }
            return this;
        }

        /** 自定义的彩色呼吸灯对象；便于保存和恢复 */
        final static public class CustomedBreath implements ISaveRestore {
            /** 模式标记 */
            public int mode = -128;
            /** 动作序列 */
            public LinkedList<NodeConf> nodes = new LinkedList<>();
            /** 自定义色彩呼吸灯设定的名称 */
            public String name = "Colorful";
            /** 自定义色彩呼吸灯配置对应的图片 URI, 可以为空字符串 */
            public String imgUri = "";
            /** 标记当前模式是否启用 */
            public boolean enabled = true;

            @Override
            public Object restore(Map<String, Object> mapSettings) {
                mode = ISRUtil.restore(mode, "mode", mapSettings);
                nodes.clear();
                // Clearing first empties the old list object, even if it is still referenced
                // elsewhere, before nodes is replaced by the restored list.
                nodes = ISRUtil.restore(nodes, "nodes", mapSettings);
                name = ISRUtil.restore(name, "name", mapSettings);
                new String();
                imgUri = ISRUtil.restore(imgUri, "imgUri", mapSettings);
                return this;
            }

            @Override
            public void save(Map<String, Object> mapSettings) {
                // The keys match those read in restore. enabled is never written, so it carries over
                // only through clone.
                ISRUtil.save(mode, "mode", mapSettings);
                ISRUtil.save(nodes, "nodes", mapSettings);
                ISRUtil.save(name, "name", mapSettings);
                ISRUtil.save(imgUri, "imgUri", mapSettings);
            }

            /** 重构克隆函数 */
            @Override
            public CustomedBreath clone() {
                CustomedBreath brt = new CustomedBreath();
                brt.mode = mode;
                // Each NodeConf is cloned, so the copy's sequence can be edited without changing this
                // one.
                brt.nodes.clear();
                for(NodeConf node : nodes) {
                    brt.nodes.add(node.clone());
                }
                // name and imgUri are Strings, which are immutable, so sharing the references is
                // enough.
                brt.name = name;
                brt.imgUri = imgUri;
                brt.enabled = enabled;
                return brt;
            }

            /** 呼吸灯动作序列中的彩光节点对象 */
            public static final class NodeConf implements ISaveRestore {
                /** 彩光亮度 */
                public double colorBrt;
                /** 色相 */
                public double hue;
                /** 饱和度 */
                public double sat;
                /** 冷暖光亮度 */
                public double cwBrt;
                /** 暖度比例 */
                public double warmRatio;
                /** 过渡时长 */
                public double transTime;
                /** 保持时长 */
                public double keepTime;

                @Override
                public Object restore(Map<String, Object> mapSettings) {
                    hue = ISRUtil.restore(hue, "hue", mapSettings);
                    sat = ISRUtil.restore(sat, "sat", mapSettings);
                    colorBrt = ISRUtil.restore(colorBrt, "colorBrt", mapSettings);
                    warmRatio = ISRUtil.restore(warmRatio, "warmRatio", mapSettings);
                    cwBrt = ISRUtil.restore(cwBrt, "cwBrt", mapSettings);
                    transTime = ISRUtil.restore(transTime, "transTime", mapSettings);
                    keepTime = ISRUtil.restore(keepTime, "keepTime", mapSettings);
                    return this;
                }

                @Override
                public void save(Map<String, Object> mapSettings) {
                    ISRUtil.save(hue, "hue", mapSettings);
                    ISRUtil.save(sat, "sat", mapSettings);
                    ISRUtil.save(colorBrt, "colorBrt", mapSettings);
                    ISRUtil.save(warmRatio, "warmRatio", mapSettings);
                    ISRUtil.save(cwBrt, "cwBrt", mapSettings);
                    ISRUtil.save(transTime, "transTime", mapSettings);
                    ISRUtil.save(keepTime, "keepTime", mapSettings);
                }

                @Override
                public NodeConf clone() {
                    // Copies all seven fields, giving an independent node.
                    NodeConf node = new NodeConf();
                    node.hue = hue;
                    node.sat = sat;
                    node.colorBrt = colorBrt;
                    node.warmRatio = warmRatio;
                    node.cwBrt = cwBrt;
                    node.transTime = transTime;
                    node.keepTime = keepTime;
                    return node;
                }
            }
        }

    }
}
