/*
 * Adds the set, acknowledge and push flags shared by every context; isSet starts true and the
 * other two start false.
 */
package com.ws.up.frame.actions;

/** 用于抽象组件各种类型的上下文基类 */
public abstract class BaseContext<Type> extends ActionBase {
    /** 状态设置时是否有效 */
    protected boolean isSet = true;
    /** 是否需要回复确认 */
    protected boolean reqAck = false;
    /** 被动推送 */
    protected boolean reqPush = false;

    /** 状态设置时是否有效 */
    public boolean isSet() {
        return isSet;
    }

}
