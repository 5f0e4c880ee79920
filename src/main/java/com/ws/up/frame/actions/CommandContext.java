/*
 * A byte command that carries a mask and a value, pushed at PriorityCommand.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;

/** 针对命令单元(字节型)的Action命令 */
public class CommandContext extends BaseContext<CommandContext> {
    /** 命令字节对象 */
    public BaseProt.ModeProt.SwitchTag command = new BaseProt.ModeProt.SwitchTag();

    /** 构造函数 */
    CommandContext(byte mask, byte value) {
        super();
        this.priority = PriorityCommand;
        // Commands are always marked for push; the value and mask are stored as given.
        this.reqPush = true;
        this.command.value = value;
        this.command.mask = mask;
    }

    /** 是否有效 */
    @Override public boolean isActive() {
        return priority == PriorityCommand;
    }
}
