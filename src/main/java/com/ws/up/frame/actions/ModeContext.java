/*
 * Holds a device mode detail; it counts as active only while priority equals PriorityMode.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;

/**
 * 设备运行模式上下文
 */
public class ModeContext extends BaseContext<ModeContext> {
    public BaseProt.ModeProt.ModeDetail detail;

    @Override public boolean isActive() {
        return priority == PriorityMode;
    }
}
