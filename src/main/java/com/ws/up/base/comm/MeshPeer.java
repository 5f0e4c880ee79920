/*
 * Represents one remote node on a MeshLan. Its traffic goes through two IoStateMachine instances
 * that both use the lan's IoPort as handler. sendRead queues on the client-side machine, which
 * calls the port's onSendTimed; sendWrite queues on the server-side machine, which calls
 * onReceiveTimed. The IoPortListener returned by getChannelState completes their in-flight
 * requests: deliverOutput finishes the client machine and deliverInput the server one. destroy()
 * detaches the port and releases both machines.
 */
package com.ws.up.base.comm;


/**Mesh连接
 */
public class MeshPeer extends QueuedComm {
    private MeshLan lan = null;
    private MeshLan.IoPort lanState = null;
    private IoStateMachine.IoPortListener ioPort = null;

    protected IoStateMachine txMachine; ///< 发送状态机
    protected IoStateMachine rxMachine; ///< 接收状态机

    /**Mesh状态机
     */
    private static class MeshIoMachine extends IoStateMachine {
        public MeshIoMachine(boolean isClient, MeshLan.IoPort handler, MeshPeer peer) {
            super(isClient, handler, peer);
        }
    }

    /**构造
     * @param lan 所在Lan
     * @param addr 对方地址
     */
    public MeshPeer(MeshLan lan, final CommAddr addr) {
        if (null == lan || null == addr)
            throw new IllegalArgumentException("MeshPeer must init with non-null MeshLan & CommAddr...");

        this.lan = lan;
        this.addr = addr;

        // The cached port is what isLanActive and isConnectable read; destroy() nulls it so that
        // later sends and connects are refused.
        lanState = this.lan.ioPort;
        txMachine = new MeshIoMachine(
                true, lanState,
                this);
        rxMachine = new MeshIoMachine(
                false, lanState,
                this);
        // txMachine becomes the input machine and rxMachine the output machine, which pairs each
        // delivery callback with the right machine.
        ioPort = new IoStateMachine.IoPortListener(
                txMachine,
                rxMachine
        ) {
        };

        setStatus(1);
    }

    private boolean isLanActive() {
        MeshLan.IoPort port = lanState;
        return null != port && port.isEnabled();
    }

    @Override
    public boolean sendWrite(DataPacket data, StateListener listener, long timeout) {
        // Refused while the lan port is missing or disabled; the short-circuit keeps the request
        // off the queue.
        return isLanActive()
                && rxMachine.send(data, listener, timeout);
    }

    @Override
    public boolean sendRead(DataPacket data, StateListener listener, long timeout) {
        return isLanActive()
                && txMachine.send(data, listener, timeout);
    }

    @Override
    public void destroy() {
        lanState = null;
        lan = null;
        // An empty listener holds no machines, so deliveries that arrive after destroy are
        // dropped.
        ioPort = new IoStateMachine.IoPortListener(){};
        // After release both machines report isClosed, so any further send is refused and their
        // queued requests are cleared.
        txMachine.release();
        rxMachine.release();
        super.destroy();
    }

    @Override
    public boolean isConnectable() {
        MeshLan.IoPort port = lanState;
        // Asks the lan port to start connecting to this peer; false after destroy.
        return null != port && port.onConnect(this);
    }

    @Override
    protected CommAddr createAddr() {
        return addr;
    }

    @Override
    public IoStateMachine.IoPortListener getChannelState() {
        return ioPort;
    }

    @Override
    @Deprecated
    protected void onQueueChanged() {
    }
}
