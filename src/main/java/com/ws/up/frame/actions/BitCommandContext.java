/*
 * Builds a byte command from a bit mask, or from a single bit index and state.
 */
package com.ws.up.frame.actions;

/** 按位掩码的字节命令 */
public class BitCommandContext extends CommandContext {
    /**
     * 生成命令
     * @param mask 位掩码
     * @param stateInMask 掩码位上要设置的值
     */
    public BitCommandContext(int mask, int stateInMask) {
        super((byte)(mask & 0xff), (byte)(stateInMask & 0xff));
    }
    /**
     * 生成命令
     * @param bitIndex 要指定的索引位(0-7:位)
     * @param hight 是否设置为高位
     */
    public BitCommandContext(int bitIndex, boolean hight) {
        // The byte arguments widen to int and pick the (int, int) constructor, whose & 0xff undoes
        // sign extension. Example: bitIndex 7 with hight true gives mask 0x80 and value 0x80.
        this((byte)((byte)1 << bitIndex), (byte)(hight ? (1<<bitIndex) : 0));
    }

}
