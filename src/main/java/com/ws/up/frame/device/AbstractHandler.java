/*
 * Base class for queued transaction tasks; its constructor does nothing with the class and command
 * names it receives.
 */
package com.ws.up.frame.device;

import com.ws.up.frame.TransactionQueue;

public abstract class AbstractHandler extends TransactionQueue.QueuedTask {

    public AbstractHandler(String className, String cmdName) {
    }
}
