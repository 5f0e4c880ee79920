/*
 * An on/off action at PriorityOnOff that is always marked for push. It stores either a raw mask
 * byte or 1/0 from a boolean in onOffState.value (a boolean also in c, the state isOn reads).
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BaseProt;

/** 针对开关量的 Action */
public class OnOffContext extends BaseContext<OnOffContext> {
    /** 标记开关状态 */
    public BaseProt.ModeProt.OnOffProt onOffState = new BaseProt.ModeProt.OnOffProt();

    public OnOffContext(byte Mask) {
        priority = ActionBase.PriorityOnOff;
        reqPush = true;
        onOffState.value = 0;
        // The mask byte is stored unchanged as the value.
        onOffState.value = Mask;
    }
    public OnOffContext(boolean IsOn) {
        priority = ActionBase.PriorityOnOff;
        reqPush = true;
        onOffState.value = 0;
        // true maps to 1 and false to 0, in the value sent and in the state isOn reads.
        onOffState.value = (byte)(IsOn ? 1:0);
        onOffState.c = onOffState.value;
    }
    /** 是否有效 */
    @Override public boolean isActive() {
        return priority == PriorityOnOff;
    }

    /** 字符描述 */
    @Override public String toString() {
        // The set, acknowledge and push flags are printed together with onOffState's own text.
        return "OnOffContext{" +
                "isSet=" + this.isSet +
                ", reqAck=" + this.reqAck +
                ", reqPush=" + this.reqPush +
                ", onoff=" + this.onOffState +
                '}';
    }

}
