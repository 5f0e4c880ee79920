/*
 * Handles the transport outcome of one SendTask attempt and acts only on status 0. The first such
 * outcome wins through the done flag. Then either a reply wait is registered with the fallback and
 * wait id, or, without an ack requirement, the task is stopped and the fallback gets status 2.
 */
package com.ws.up.frame.device;

import com.ws.up.base.comm.DataPacket;

import com.ws.up.base.comm.Comm;

/**
 * SendTask的返回ack类
 */
class SendTaskAck extends Comm.StateListener {
    final SendTask task;
    SendTaskAck(SendTask task) {
        this.task = task;
    }

    @Override
    public void onFailed(DataPacket packet, int status) {
        // Non-zero outcomes are left to SendTask's next run or to its timeout report.
        if(status != 0) return;

        // not done yet
        if (!task.done.compareAndSet(false, true)) return;

        // report status
        if(task.listener != null) task.listener.onFailed(task.packet, status);

        // no more sending
        if (task.finished.compareAndSet(false, true)) {
            // Registers the reply wait through sendAndWait with the task's fallback and wait id;
            // without an ack requirement, attempts is set to -1 so later runs cancel the task.
            if(task.options.ackRequired) {
                // wait for reply
                task.owner.sendAndWait(task.replyPacket, task.fallback, task.waitId);
            } else {
                // stop sending
                task.attempts.set(-1);

                if(task.fallback != null)
                    task.fallback.onSent(task.replyPacket, 2);
            }
        }

        // Silent sends release the busy flag on every status-0 outcome.
        if(task.options.silent) task.owner.clearBusy();
    }
}
