package com.ws.up.frame.actions;

/**
 * 各效果组件动作的基类
 */
public abstract class ActionBase {
    /** Action的优先级 */
    public int priority = ActionBase.PriorityLow;
    /** 最低优先级 */
    public static final int PriorityLow = 0x7f;
    /** 高优先级 */
    public static final int PriorityHigher = 0xE0;
    /** 运行模式的优先级 */
    public static final int PriorityMode = 6;
    /** 开关量状态设置的优先级 */
    public static final int PriorityOnOff = 0;

    /** 普通数值的优先级 */
    public static final int PriorityValue = 0x04;
    /** 缓冲数值的优先级 */
    public static final int PriorityBuffer = 0x05;

    /** 视觉效果中的彩光（含冷暖）设置的优先级 */
    public static final int PriorityDeciColor = 0x3;
    /** 命令指令的优先级 */
    public static final int PriorityCommand = 0x7;

    /**
     * 构造函数
     */
    public ActionBase() {
    }

    /** 动作是否有效 */
    public abstract boolean isActive();

}
