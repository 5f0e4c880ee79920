/*
 * Sets one numeric device value, either raw or scaled from its type's range, and turns it into a
 * ScalarProt.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;
import com.ws.utils.UnsignedConversions;

/** 针对数值的Action动作 */
public class ScalarAction extends ValueAction {
    /** 数值处理对象 */
    private ValueType type;
    /** 标记是否按比例值处理 */
    public boolean scaled;
    /** 比例值：为负值时取其绝对值 */
    public double scale;
    /** 当前值；scaled 为 false 时使用 */
    public long value;

    public ScalarAction(ValueType type, long value) {
        this(type, value, 0.3);
    }

    /**
     * 构造函数
     * @param type 数据处理对象
     * @param value 要设置的值
     * @param scale 指定的控制力度 */
    public ScalarAction(ValueType type, long value, double scale) {
        super();
        this.priority = PriorityValue; // 常规优先级
        this.type = type;
        this.value = value;
        this.scale = scale;
        // scaled starts false, so toProtocol uses value until a caller sets scaled and scale.
        this.scaled = false;
    }

    /** 是否有效 */
    @Override public boolean isActive() {
        return priority == PriorityValue;
    }

    /**
     * 将新指令构建为通讯协议描述对象
     * @return 返回构建的通讯协议描述对象
     */
    public BaseProt.ModeProt.ScalarProt toProtocol() {
        BaseProt.ModeProt.ScalarProt pack = new BaseProt.ModeProt.ScalarProt();
        // unset is the inverse of isSet.
        pack.unset = (byte) (isSet ? 0 : 1);
        // The sign travels separately from the magnitude, because computeValue uses |scale|.
        // Example: Wind with scale -0.5 gives positive 0 and value 1.
        pack.positive = (byte) ((scaled ? scale : value) > 0 ? 1 : 0);
        pack.value = UnsignedConversions.toInt(pack.value, type.computeValue(this));
        return pack;
    }

}
