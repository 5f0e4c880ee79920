package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;
import com.ws.up.frame.network.NetworkConfig;

/** 构建专有数据包的执行对象 */
public abstract class PacketAction extends PriorityAction {
    /** 构造并返回可用的BaseProt对象 */
    public abstract BaseProt buildPacket(NetworkConfig.DeviceBaseConfig config);
}
