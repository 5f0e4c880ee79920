/*
 * Gives an endpoint two FIFO request pools, for sending and for receiving, which share one
 * listener that calls onQueueChanged whenever a pool rejects an item. destroy empties both pools
 * before the base class tears down status and listeners.
 */
package com.ws.up.base.comm;

import com.ws.utils.BufferPool;

/** 支持发送和接收队列的通信对象基类：
 * 当队列有变化时，将调用{@link #onQueueChanged()}
 */
public abstract class QueuedComm extends Comm
{
    /** 保存发送队列（<b>先进先出</b>）*/
    protected BufferPool<PendingRequest> sendQueue = new BufferPool<PendingRequest>();
    
    /** 保存接收队列（<b>先进先出</b>）*/
    protected BufferPool<PendingRequest> recvQueue = new BufferPool<PendingRequest>();
    
    /** 发送队列和接收队列共用的监听处理 */
    protected final BufferPool.BufferPoolListener<PendingRequest> queueListener =
            new BufferPool.BufferPoolListener<Comm.PendingRequest>() 
    {
        @Override
        public void onItemPushed(PendingRequest np)
        {
            onQueueChanged();
        }
    };

    /** 基于通信对象的收发队列构造对象 */
    public QueuedComm()
    {
        // Both pools report to the same listener, so onQueueChanged cannot tell which queue
        // took the item.
        sendQueue.listeners.add(queueListener);
        recvQueue.listeners.add(queueListener);
    }
    
    @Override
    public void destroy()
    {
        // Queued requests are dropped before the base destroy sets status 10.
        sendQueue.clear();
        recvQueue.clear();
        super.destroy();
    }

    /** 发送队列、接收队列有变化时被调用 */
    @Deprecated
    protected abstract void onQueueChanged();
}
