/*
 * Sets a device value through a data payload: the value is computed like ScalarAction's but
 * clamped when scaled, then packed into a BufferProt.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;
import com.ws.utils.UnsignedConversions;

/**
 * 通过数据载荷传递数值的Action动作
 */
public class BufferAction extends ValueAction {
    /** 数值处理对象 */
    private ValueType type;
    /** 标记是否按比例值处理 */
    public boolean scaled;
    /** 比例值 */
    public double scale;
    /** 当前值；scaled 为 false 时使用 */
    public long value;
    /** 载入数据 */
    public byte[] payload;

    /**
     * 构造函数
     * @param type 数据处理对象
     * @param value 要设置的值
     */
    public BufferAction(ValueType type, long value) {
        this(type, value, 0.3);
    }

    /**
     * 构造函数
     * @param type 数据处理对象
     * @param value 要设置的值
     * @param scale 指定的控制力度 */
    public BufferAction(ValueType type, long value, double scale) {
        super();
        this.priority = PriorityBuffer; // 常规优先级
        this.type = type;
        this.value = value;
        this.scale = scale;
        // scaled starts false, so toProtocol sends value until a caller sets scaled.
        this.scaled = false;
    }

    /** 是否有效 */
    @Override public boolean isActive() {
        return priority == PriorityBuffer;
    }

    /**
     * 将新指令构建为通讯协议描述对象
     * @return 返回构建的通讯协议描述对象
     */
    public BaseProt.ModeProt.BufferProt toProtocol() {
        BaseProt.ModeProt.BufferProt pack = new BaseProt.ModeProt.BufferProt();
        // unset is the inverse of isSet.
        pack.unset = (byte) (isSet ? 0 : 1);
        // A scaled value is clamped to the type's [min, max] by computeValue.
        pack.value = UnsignedConversions.toInt(pack.value, type.computeValue(this));
        // The payload array is passed by reference, not copied.
        pack.payload = payload;
        return pack;
    }
}
