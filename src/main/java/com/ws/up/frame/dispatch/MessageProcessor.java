/*
 * Contract for sending actions one at a time or in batches, with or without a reply callback and
 * send options. The nested result type maps a raw processing result code onto an action result
 * code through a fixed four-entry table.
 */
package com.ws.up.frame.dispatch;

import com.ws.up.frame.actions.ActionBase;
import com.ws.up.frame.device.BaseDevice;

public interface MessageProcessor {
    int ensureConnected(ActionBase action);

    int dispatchAll(ActionBase[] actions);

    void dispatchReply(ActionBase action, ActResult callback);

    void dispatchReplyAsync(ActionBase action, ActResult callback, BaseDevice.SendOptions options);

    void dispatchAllReply(ActionBase[] actions, ActResult callBack);

    void dispatchAllReplyAsync(ActionBase[] actions, ActResult callBack, BaseDevice.SendOptions options);

    void notify(ActionBase action, ActResult callBack);

    class ActResult {
        private static final int[] RESULT_MAP = { // 结果映射表
                0, 1, 5, 3,
        };

        static {
            // Checked once at class load, so a table of the wrong length fails at first use of the
            // class rather than during a later lookup.
            if (RESULT_MAP.length != 4) throw new Error("ActResult: msgProc_2_actRetMap.length must be same to MsgProcCB.MAX_MSG_PROC_RET");
        }

        public static int mapResult(int ret) {
            // Codes 0 to 3 index the table directly, and anything else is treated as code 3. For
            // example, 2 maps to 5, while 7 and -1 both map to 3.
            return RESULT_MAP[(ret >= 0 && ret < 4) ? ret : 3];
        }

        public void setResult(int ret) {
            throw null;
        }
    }

}
