/*
 * Serialises one peer's requests through a queue so that only one request is in flight at a time.
 * send() wraps the data in a Comm.PendingRequest, arms a timeout runnable on the parallel pool and
 * pushes the request into a BufferPool. drainQueue() claims the running flag, pops requests and
 * passes them to dispatch(), which hands the packet to the IoHandler: onSendTimed on the client
 * side, onReceiveTimed on the server side. The request stays as current until completeRequest()
 * finishes it, either from an IoPortListener delivery or from drainQueue when it is overdue.
 * reset() then frees the flag, and a new drain is posted on the serial pool. The running
 * AtomicBoolean is also the monitor that guards current, startTime and the handler calls.
 */
package com.ws.up.base.comm;

import com.ws.utils.BufferPool;
import com.ws.utils.Schedulers;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Peer权威状态机
 */
abstract class IoStateMachine {

    /**端口监听器
     */
    public static abstract class IoPortListener {
        /**
         * Machine whose current request deliverOutput completes. Like outputMachine, it is set
         * only by the two-argument constructor, so a listener built with the no-argument
         * constructor ignores every delivery.
         */
        private IoStateMachine inputMachine = null;
        /**
         * Machine whose current request deliverInput completes; input deliveries finish this
         * output machine, and output deliveries finish the input one.
         */
        private IoStateMachine outputMachine = null;

        /**Port转换表
         */
        private static final int[] PORT_MAP = {
                0, 1, 3, 3
        };
        static {
            // Checks the table length when the class loads, because mapPort indexes it directly
            // for ports 0 to 3.
            if (PORT_MAP.length != 4)
                throw new IllegalArgumentException("IOPort map length invalid...");
        }

        /**Port转换
         * @param port Port号
         * @return 转换后的Port号
         */
        public static int mapPort(int port) {
            // Turns event codes into completeRequest status codes: 0 to 0, 1 to 1, and 2 and 3 to
            // 3. Any out-of-range code, such as -5 or 9, also gives 3 through PORT_MAP[2].
            if (port >= 0 && port < 4)
                return PORT_MAP[port];
            return PORT_MAP[2];
        }

        /**状态改变
         * @param portState 新状态
         */
        protected void onStatus(int portState) {
        }

        /**事件投递
         * @param event 事件
         * @param peer Peer
         * @param param 事件参数
         * @param dummy 事件参数
         */
        public void handleEvent(final int event, Comm peer, final int param, final int dummy) {
            // Event 0 carries a new peer status in param. Any other event code goes to onStatus,
            // which does nothing unless a subclass overrides it. dummy is never read.
            if (event == 0) {
                peer.getStatus();
                peer.setStatus(param);
            } else {
                onStatus(event);
            }
        }

        /**接收回调
         * @param event 事件
         * @param peer Peer
         * @param data 数据
         */
        public void deliverInput(final int event, final Comm peer, DataPacket data) {
            // Completes the output machine's in-flight request with the event mapped to a status.
            // With no machine attached, the packet is dropped.
            IoStateMachine machine = outputMachine;
            if (null != machine) {
                machine.completeRequest(data, mapPort(event));
            }
        }

        /**发送回调
         * @param event 事件
         * @param peer Peer
         * @param data 数据
         */
        public void deliverOutput(final int event, final Comm peer, DataPacket data) {
            // Completes the input machine's in-flight request; completeRequest ignores the call
            // when that machine is idle.
            IoStateMachine machine = inputMachine;
            if (null != machine) {
                machine.completeRequest(data, mapPort(event));
            }
        }

        /**构造
         */
        public IoPortListener() {
        }

        /**构造
         * @param input 读用权威状态机
         * @param output 写用权威状态机
         */
        public IoPortListener(IoStateMachine input, IoStateMachine output)
        {
            // Both machines are required here, so a listener built this way always routes its
            // deliveries.
            if (null == input || null == output)
                throw new IllegalArgumentException("IOPortLsnr must init with a valid IOConfigMachine!");

            inputMachine = input;
            outputMachine = output;
        }
    }

    /**通讯控制器（状态机）
     */
    public static abstract class IoHandler {
        /**接收
         * @param source 信息来源
         * @param data 接收到的数据
         * @return 是否成功
         */
        public abstract boolean onReceive(Comm source, DataPacket data);

        /**接收
         * @param source 信息来源
         * @param data 接收到的数据
         * @param timeout 接收超时（毫秒）
         * @return 是否成功
         */
        public abstract boolean onReceiveTimed(Comm source, DataPacket data, long timeout);

        /**发送
         * @param dest 要发送目标
         * @param data 待发送的数据
         * @return 是否接受了发送请求
         */
        public abstract boolean onSend(Comm dest, DataPacket data);

        /**发送
         * @param dest 要发送目标
         * @param data 待发送的数据
         * @param timeout 发送超时（毫秒）
         * @return 是否接受了发送请求
         */
        public abstract boolean onSendTimed(Comm dest, DataPacket data, long timeout);

        /**通讯器能否允许通信，供子类判断和改动
         * @return 是否允许
         */
        public abstract boolean isEnabled();

        /**设置连接
         * @param lan 确定Lan
         * @return 是否进入连接中
         */
        public abstract boolean onConnect(Comm lan);

        /**设置断开
         * @param lan 确定Lan
         * @return 是否断开中，或已处于断开
         */
        public abstract boolean onDisconnect(Comm lan);
    }

    /**
     * Peer passed to every handler call. release() nulls it, and a null owner is what isClosed()
     * reports, which stops send, dispatch and drainQueue.
     */
    private Comm owner = null;
    /**
     * Cleared by release(). While it is null, dispatch reports failure and the timeout runnable
     * skips the handler feedback.
     */
    private IoHandler handler = null;

    /**
     * Requests waiting to be dispatched. The constructor adds a listener to this pool so that a
     * rejected item starts drainQueue.
     */
    private BufferPool<Comm.PendingRequest> queue = null;
    /**
     * Request handed to the handler and not yet finished. dispatch sets it, reset clears it, and
     * completeRequest and drainQueue read it under the running lock.
     */
    private Comm.PendingRequest current = null;
    /**
     * Time at which dispatch handed current to the handler; drainQueue compares it against
     * current.timeout plus a 20 ms margin.
     */
    private long startTime = 0;
    /**
     * True while a request is claimed or in flight. drainQueue sets it with compareAndSet so that
     * only one caller dispatches.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Selects the direction. true sends through onSendTimed and reports with onFailed. false
     * receives through onReceiveTimed, copies the read data back into the request and reports with
     * onSent.
     */
    private boolean isClient = true;

    /**
     * Maps session ids read from packets to this machine while client requests are in flight. It
     * is filled only when trackSessions is set, which the public constructor never does.
     */
    private final HashMap<SessionKey, IoStateMachine> sessions = new HashMap<>();
    private boolean trackSessions = false;

    /**
     * Shared setup. Besides the drain posted by completeRequest, the queue's rejection listener
     * registered here is the only caller of drainQueue.
     */
    private IoStateMachine(BufferPool<Comm.PendingRequest> buffer, boolean isClient, IoHandler handler, boolean trackSessions)
    {
        this.queue = buffer;
        this.isClient = isClient;
        this.trackSessions = trackSessions;
        this.handler = handler;
        this.queue.listeners.add(new BufferPool.BufferPoolListener<Comm.PendingRequest>() {
            @Override
            public void onItemPushed(Comm.PendingRequest item) {
                drainQueue();
            }
        });
    }

    /**
     * Creates a machine with its own BufferPool and with session tracking off. peer becomes the
     * owner, so the machine counts as open until release().
     */
    public IoStateMachine(boolean isClient, IoHandler handler, Comm peer) {
        this(new BufferPool<Comm.PendingRequest>(), isClient, handler, false);
        owner = peer;
    }

    /**分发发送
     * 在串行中调用
     * @param req 请求，必须准备好。
     * @return 是否已加入分发队列。
     */
    private boolean dispatch(Comm.PendingRequest req) {
        // Expects running to be already claimed by drainQueue. It returns true only when the
        // handler accepted the request; running then stays set and current stays in flight. On
        // false, drainQueue resets the machine and pops the next request.
        boolean isOk = false;
        if (!running.get())
            return false;

        // Checked again under the lock because release() or reset() may have run since the
        // unlocked check.
        synchronized (running) {
            if (isClosed()) {
                return false;
            }

            if (running.get() && null != req) {
                // Timestamp for the overdue check in drainQueue, taken before the handler call.
                startTime = System.currentTimeMillis();

                synchronized (req) {
                    current = req;
                    // A request with a non-zero retryCount has already been finished, for example
                    // by its timeout runnable. It is dropped here without another notification.
                    if (req.data.valid.get() && 0 == req.retryCount) {
                        // Client requests need a non-empty packet. Server requests may start
                        // empty, because completeRequest copies the read data into them.
                        if (req.data.data != null                                                  // 有效包
                                && (!isClient || 0 != req.data.length)
                                ) {
                            // With no handler, isOk stays false and the request counts as not
                            // dispatched.
                            if (null != handler) {
                                isOk = isClient
                                        ? handler.onSendTimed(owner, req.data, req.timeout)
                                        : handler.onReceiveTimed(owner, req.data, req.timeout);
                            }

                            // 发送成功后，客户端将此会话加入到会话列表中
                            if (isOk && trackSessions && isClient) {
                                new Throwable().printStackTrace();

                                // Client requests are indexed by the session id in bytes 5 and 6,
                                // so that completeRequest can remove them again.
                                SessionKey key = SessionKey.fromPacket(current.data);
                                if (null != key) {
                                    sessions.put(key, this);
                                }
                            }
                        } else {
                            // 错误发送包
                            req.retryCount = 1;

                            // 取消超时计时器
                            Schedulers.getParallelPool().cancel(req.onDone);

                            // 通知状态机发送完成
                            if (null != req.target) {
                                // Invalid packets are reported with status 0 when the length is 0
                                // and with status 2 otherwise: through onFailed on the client side
                                // and onSent on the server side.
                                if (isClient)
                                    req.target.onFailed(req.data, req.data.length == 0 ? 0 : 2);
                                else
                                    req.target.onSent(req.data, req.data.length == 0 ? 0 : 2);
                            }
                            // Frees running and current so that drainQueue can claim the flag for
                            // the next request.
                            reset();
                            return false;
                        }
                    } else {
                        // The request is marked finished and its timer is cancelled, but nobody is
                        // notified.
                        req.retryCount = 1;

                        // 取消超时计时器
                        Schedulers.getParallelPool().cancel(req.onDone);
                        reset();
                        return false;
                    }
                }
            } else {
                // Reached when running was cleared concurrently or req is null; nothing is
                // reported.
                reset();
                return false;
            }

        }

        return isOk;
    }

    /**数据处理
     */
    private void drainQueue() {
        // Works in two phases. First it finishes an overdue current request, then it pops and
        // dispatches until one request is accepted or the queue is empty.
        Comm.PendingRequest timeoutReq = null;
        synchronized (running) {
            if (isClosed())
                return;

            if (null != current && 0 < current.timeout) {
                // Example: with timeout 2000 and startTime 10000, the request is overdue once the
                // clock passes 12020. A timeout of 0 turns this check off.
                if (System.currentTimeMillis() - startTime > current.timeout + 20)
                    timeoutReq = current;
            }
        }
        // 当前请求超时超过20毫秒，按超时完成
        if (null != timeoutReq) {
            // A true result means completeRequest has already posted a new drain, so this drain
            // stops here.
            if (completeRequest(timeoutReq.data, 1))
                return;
        }

        boolean isReset = false;

        try {
            // 依次分发，直到一个请求分发成功或队列为空
            while (running.compareAndSet(false, true)) {
                Comm.PendingRequest request = queue.pop();
                // Empty queue: running was claimed for nothing, so it is released below.
                if (null == request) {
                    isReset = true;
                    break;
                }
                if (dispatch(request))
                    break;
                reset();
            }
        } catch (Throwable throwable) {
            // Any exception releases the flag so that a later drain can still proceed.
            isReset = true;
            throwable.printStackTrace();
        }

        if (isReset) {
            reset();
        }
    }

    /**约束超时值范围（0～20秒）
     * @param timeout 超时期望值
     * @return 约束后的超时值
     */
    public long clampTimeout(long timeout) {
        // Example: 50000 becomes 20000, -5 becomes 0, and 1500 is kept.
        if (timeout > 20000)
            timeout = 20000;
        if (timeout <= 0)
            timeout = 0;
        return timeout;
    }

    /**重置
     * @return 总是返回true
     */
    public boolean reset() {
        // Acts only while running. It clears the current request's onDone reference and frees the
        // slot for the next dispatch.
        synchronized (running) {
            if (running.get()) {
                if (null != current) {
                    current.onDone = null;
                }
                current = null;
                running.set(false);
            }
        }

        // Sessions are cleared on every call, even when the machine was idle.
        sessions.clear();
        return true;
    }

    /**请求完成
     * @param readPacket 请求返回（读取的）数据
     * @param status 状态码
     * @return 请求是否有效
     */
    public boolean completeRequest(DataPacket readPacket, int status) {
        // Returns false only when nothing is running at entry. Otherwise it returns true and posts
        // a drain, even if another thread reset the machine in the meantime.
        if (!running.get())
            return false;

        synchronized (running) {
            if (running.get()) {
                Comm.PendingRequest req = current;
                if (null != req) {
                    synchronized (req) {
                        // Moving retryCount from 0 to 1 makes completion happen once; a second
                        // callback for the same request finds 1 and reports nothing. The request's
                        // own elapsed time can turn any status into 1.
                        if (0 == req.retryCount) {
                            req.retryCount = 1;

                            // 最终错误码
                            if (req.timeout > 0 && System.currentTimeMillis() - req.startTime > req.timeout)
                                status = 1;

                            // 取消超时计时器
                            Schedulers.getParallelPool().cancel(req.onDone);

                            // A timed-out completion runs the timeout runnable right away on this
                            // thread. Its nested synchronized blocks re-enter monitors this thread
                            // already holds.
                            if (status == 1 && null != req.onDone)
                                req.onDone.run();

                            // 通知状态机发送完成
                            if (null != req.target) {
                                // The client side only reports. The server side first copies the
                                // read data into the request's own buffer.
                                if (isClient)
                                    req.target.onFailed(req.data, status);
                                else {
                                    if (null != readPacket) {
                                        // Copies at most the request buffer's capacity. With
                                        // capacity 16, 40 read bytes copy 16 and set length to 16;
                                        // 10 read bytes copy 10.
                                        int cap = req.data.capacity();
                                        if (cap > readPacket.length)
                                            cap = readPacket.length;

                                        req.data.length = cap;
                                        System.arraycopy(readPacket.data, 0, req.data.data, 0, cap);
                                    }
                                    req.target.onSent(req.data, status);
                                }
                            }
                        }
                    }
                }
                // Frees the slot before the session removal and the posted drain, so the next
                // request can be claimed.
                reset();

                // 客户端完成对应请求后，将其移出会话列表
                if (trackSessions && isClient && null != req) {
                    sessions.remove(SessionKey.fromPacket(req.data));
                }
            }
        }

        // The next queued request is dispatched on the serial pool, not on the thread that
        // delivered this completion.
        final IoStateMachine self = this;

        // 激发继续发送
        Schedulers.getSerialPool().post(new Runnable() {
            @Override
            public void run() {
                self.drainQueue();
            }
        });

        return true;
    }

    /**发送数据
     * @param data 要发送的数据
     * @param listener 发送状态侦听器
     * @param timeout 发送超时时间（毫秒），小于0时取默认值
     * @return 是否成功
     */
    public boolean send(final DataPacket data, final Comm.StateListener listener, long timeout) {
        // Refused after release().
        if (isClosed()) {
            return false;
        }

        // 发送超时默认为2秒
        if (timeout < 0)
            timeout = 2000;

        // The request keeps the caller's timeout, with a negative value turned into 2000. A
        // timeout of 0 stays 0, which turns off the elapsed-time checks in drainQueue and
        // completeRequest, while the timer below still fires after 3000 ms.
        final Comm.PendingRequest r = new Comm.PendingRequest(data, listener, timeout);

        // 超时为0时使用3秒的补漏计时器
        if (timeout <= 0)
            timeout = 3000;

        // Always true after the defaulting above. Example: timeout 50000 stays 50000 in the
        // request, but the timer is clamped to 20000.
        if (timeout > 0) {
            r.onDone = new Runnable() {
                @Override
                public void run() {
                    // Takes running before r, the same lock order as dispatch and completeRequest.
                    synchronized (running) {
                        synchronized (r) {
                            r.onDone = null;
                            // 记录请求失败
                            final boolean first = 0 == r.retryCount;
                            if (first)
                                r.retryCount = 1;

                            // 补漏移除请求
                            if (!queue.remove(r) && current == r)
                                reset();

                            // 收发超时的反馈
                            if (null != handler) {
                                // Timeout feedback goes through the untimed handler methods with
                                // the original data. The listener below gets status 1.
                                if (isClient)
                                    handler.onSend(owner, data);
                                else
                                    handler.onReceive(owner, data);
                            }
                            if (first && null != listener) {
                                if (isClient)
                                    listener.onFailed(data, 1);
                                else
                                    listener.onSent(data, 1);
                            }
                        }
                    }
                }
            };
            // 登记请求超时定时器
            Schedulers.getParallelPool().postDelayed(r.onDone, clampTimeout(timeout));
        }

        // The timer is armed before the push, so it fires whether or not the pool accepts the
        // request.
        return queue.push(r);
    }

    /** 释放状态机资源 */
    public boolean release() {
        // Done under the lock so that no dispatch or completion sees a half-released machine;
        // afterwards isClosed() is true.
        synchronized (running) {
            sessions.clear();
            queue.clear();
            owner = null;
            handler = null;
        }
        return true;
    }

    /**
     * Closed means released: the owner is set only in the constructor and cleared only by
     * release().
     */
    public boolean isClosed() {
        return owner == null;
    }

    /** 会话对象key，用于与会话相关的处理 */
    private static class SessionKey {
        public int sessionId = 0; ///< 会话ID

        /**构造
         * @param id 会话id
         */
        public SessionKey(int id) {
            sessionId = id;
        }

        /**
         * Reads a big-endian 16-bit id from bytes 5 and 6. This needs a length above 6 and a
         * capacity covering that length; for example, bytes 0x12 and 0x34 give 4660. -1 stands for
         * no key and can't come from the read, which gives 0 to 65535.
         */
        public static SessionKey fromPacket(DataPacket packet) {
            int sid = -1;
            if (null != packet && null != packet.data && packet.length > 6 && packet.capacity() >= packet.length) {
                sid = ((packet.data[5] & 0xFF) << 8)
                        | (packet.data[6] & 0xFF);
            }
            return -1 != sid ? new SessionKey(sid) : null;
        }

        @Override
        public boolean equals(Object o) {
            return o == this
                    || (o instanceof SessionKey
                        && ((SessionKey)o).sessionId == sessionId);
        }

        @Override
        public int hashCode() {
            // Uses only the low byte, so 4660 hashes to 52. Equal ids give equal hashes, and ids
            // that share a low byte are told apart by equals.
            return sessionId & 0xFF;
        }
    }
}
