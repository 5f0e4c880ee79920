/*
 * An action at PriorityHigher (0xE0); it stays active while its priority is above PriorityLow
 * (0x7f).
 */
package com.ws.up.frame.actions;

/** 高优先级的Action动作 */
public class PriorityAction extends ActionBase {
    /**
     * 构造函数
     */
    public PriorityAction() {
        priority = PriorityHigher;  // 高优先级
    }

    /** 是否有效 */
    @Override public boolean isActive() {
        return priority > PriorityLow;
    }
}
